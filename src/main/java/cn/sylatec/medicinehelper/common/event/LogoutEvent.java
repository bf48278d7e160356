package cn.sylatec.medicinehelper.common.event;

/**
 * EventBus event: the user asked to log out (settings screen). The main screen carries out the
 * logout.
 */
public class LogoutEvent {
}
