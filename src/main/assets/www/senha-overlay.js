// Overlay de chamada de fila do Sender: a casca chama window.__spc_senha(numero, guiche).
(function () {
  if (window.__spc_senha) return;
  var caixa = null, timer = null;
  window.__spc_senha = function (numero, guiche) {
    if (!caixa) {
      caixa = document.createElement('div');
      caixa.style.cssText = 'position:fixed;inset:0;z-index:2147483647;display:flex;flex-direction:column;' +
        'align-items:center;justify-content:center;background:rgba(0,0,0,.85);color:#fff;' +
        'font:900 14vh system-ui,sans-serif;text-align:center';
    }
    caixa.innerHTML = '<div>SENHA <span style="color:#3ddc97"></span></div><div style="font-size:8vh">GUICHÊ <span></span></div>';
    var s = caixa.getElementsByTagName('span');
    s[0].textContent = numero;
    s[1].textContent = guiche;
    document.body.appendChild(caixa);
    clearTimeout(timer);
    timer = setTimeout(function () { caixa.remove(); }, 10000);
  };
})();
