package cn.sylatec.library.jsbridge;

/**
 * The bridge handler of pages that need nothing beyond the default chrome client.
 */
public class DefaultJsHandler extends JsBridgeHandler {
}
