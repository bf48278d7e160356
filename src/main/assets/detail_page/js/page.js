/* The older pages: the app injects DXYJSBridge.invoke(method, params, callback) (over AndroidJSBridger)
   and fires DXYJSBridgeReady; the page then asks for its content. */
document.addEventListener('DXYJSBridgeReady', function () {
  DXYJSBridge.invoke('pageInit', {}, function (res) {
    var data = typeof res === 'string' ? JSON.parse(res) : res;
    if (data && data.title) document.getElementById('title').textContent = data.title;
    if (data && data.body) document.getElementById('body').innerHTML = data.body;
  });
});
