/* The page side of the older JS bridge (common.webtool.js.JsBridge): the app exposes
   window.AndroidJSBridger.invoke(method, json, callbackIndex) and answers by running
   DXYJSBridge.callback(json, callbackIndex). */
(function () {
  var callbacks = {};
  var nextIndex = 1;
  window.DXYJSBridge = {
    call: function (method, params, cb) {
      var index = -1;
      if (cb) {
        index = nextIndex++;
        callbacks[index] = cb;
      }
      var native = window.AndroidJSBridger;
      if (native && native.invoke) {
        native.invoke(method, JSON.stringify(params || {}), index);
      }
    },
    callback: function (json, index) {
      var cb = callbacks[index];
      if (cb) {
        delete callbacks[index];
        cb(typeof json === 'string' ? JSON.parse(json) : json);
      }
    }
  };
  window.changeFontSize = function (scale) {
    document.body.style.fontSize = (16 * scale) + 'px';
  };
})();
