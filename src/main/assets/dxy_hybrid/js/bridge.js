/* The page side of the JS bridge: the app exposes window.Android_DXYJSBridge.invoke(method, json, callbackCode)
   and answers by running DXYJSBridge.callback(json, callbackCode). */
(function () {
  var callbacks = {};
  var nextCode = 1;
  window.DXYJSBridge = {
    call: function (method, params, cb) {
      var code = -1;
      if (cb) {
        code = nextCode++;
        callbacks[code] = cb;
      }
      var native = window.Android_DXYJSBridge;
      if (native && native.invoke) {
        native.invoke(method, JSON.stringify(params || {}), code);
      }
    },
    callback: function (json, code) {
      var cb = callbacks[code];
      if (cb) {
        delete callbacks[code];
        cb(typeof json === 'string' ? JSON.parse(json) : json);
      }
    }
  };
  /* Shows what pageInit answered: a title and a body (HTML), else every field as a line. */
  window.renderPage = function (data) {
    var title = document.getElementById('title');
    var body = document.getElementById('body');
    if (data.title || data.topicTitle || data.name) {
      title.textContent = data.title || data.topicTitle || data.name;
    }
    if (typeof data.body === 'string') {
      body.innerHTML = data.body;
    } else if (data.body) {
      body.textContent = JSON.stringify(data.body);
    } else {
      var lines = [];
      for (var k in data) {
        if (data.hasOwnProperty(k)) lines.push(k + ': ' + JSON.stringify(data[k]));
      }
      body.textContent = lines.join('\n');
    }
    if (data.fontScale) {
      document.body.style.fontSize = (16 * data.fontScale) + 'px';
    }
  };
  window.addEventListener('load', function () {
    DXYJSBridge.call('pageInit', {}, window.renderPage);
  });
})();
