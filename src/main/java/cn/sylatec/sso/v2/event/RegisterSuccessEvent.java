package cn.sylatec.sso.v2.event;

/**
 * Posted sticky after a registration has been saved to the session.
 */
public class RegisterSuccessEvent {
}
