package cn.sylatec.library.jsbridge;

/**
 * The bridge handler of the plain web container pages.
 */
public class JsBridgeClient extends JsBridgeHandler {
}
