package cn.sylatec.library.jsbridge;

/**
 * The bridge handler of the drug detail page.
 */
public class DrugsBridgeHandler extends JsBridgeHandler {
}
