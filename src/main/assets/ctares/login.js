/* The account SDK's login pages: the form posts to the sign-in server and the JSKitOnClient bridge
   hands the reply to the app. */
var MINI = location.pathname.indexOf('/mini_') >= 0 ? 'mini_' : '';
var bridge = window.JSKitOnClient;
var init = JSON.parse(bridge.getClientInitData() || '{}');
var SERVER = init.server;

function $(id) { return document.getElementById(id); }
function enc(v) { return encodeURIComponent(v || ''); }
function say(text) { $('msg').textContent = text; }
function go(page) { bridge.redirectJs(JSON.stringify({toUrl: MINI + page})); }
function cancel() { bridge.methodWithJsonPara(JSON.stringify({result: -7002, msg: '取消'})); }
function other() { bridge.basicLoginCallBack('triggerByClick'); }
function help() { bridge.redirectJs(JSON.stringify({toUrl: SERVER + '/sdk/wap/about.do'})); }
function checkUserLogin(flag) { if (flag == 'true') say('该账号已登录'); }

function post(path, body, done) {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', SERVER + path);
  xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  xhr.onload = function () {
    if (xhr.status == 200) { done(xhr.responseText); } else { failed(); }
  };
  xhr.onerror = failed;
  xhr.send(body);
}

/* Shown only: the user can try again. */
function failed() {
  var online = bridge.isNetworkAvailable('') == 'true';
  bridge.methodWithJsonPara(JSON.stringify({result: -5000, msg: online ? '服务器请求失败' : '网络不可用'}));
}

function login(form) {
  var way = form.password ? 'account' : 'sms';
  var body = 'appkey=' + enc(init.appkey) + (way == 'account'
      ? '&account=' + enc(form.account.value) + '&password=' + enc(form.password.value)
      : '&mobile=' + enc(form.mobile.value) + '&smscode=' + enc(form.smscode.value));
  post('/sdk/login', body, function (text) {
    var reply = JSON.parse(text);
    if (reply.result == 0) {
      bridge.loginWay(JSON.stringify({loginWay: way}));
      bridge.loginSuccess(text);
    } else {
      bridge.methodWithJsonPara(JSON.stringify({result: -5000, msg: reply.msg}));
    }
  });
  return false;
}

/* Number recognition: an access code, the network auth, then the user confirms the number. */
var preGetMobileUtil = {
  callBackGetMobile: function (json) {
    var reply = JSON.parse(json);
    if (!$('number')) return;
    if (reply.result == 0) { auth(reply.accessCode); } else { go('login.html'); }
  }
};

function auth(code) {
  var p = bridge.encryptParams(JSON.stringify({accessCode: code, networkAuthParams: ''}));
  post('/networkWAuth.do', 'p=' + enc(p), function (text) {
    var reply = JSON.parse(bridge.decryptResult(text));
    if (reply.result == 0) { $('number').textContent = reply.mobile; $('confirm').disabled = false; } else { go('login.html'); }
  });
}

window.onload = function () {
  if ($('other') && (init.isShowOtherLogin == 'true' || init.basicapp == 'true')) {
    $('other').style.display = 'block';
    $('other').textContent = init.basiclogintxt || '其他登录方式';
  }
  if (MINI && init.isShowQa == 'true') {
    var qa = document.body.appendChild(document.createElement('a'));
    qa.href = 'javascript:help()';
    qa.textContent = '帮助';
  }
  if ($('number')) {
    if (init.accessCode) { auth(init.accessCode); } else { bridge.preGetMobile(JSON.stringify({preGetMobileParams: ''})); }
  }
};
