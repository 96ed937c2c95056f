// Shared by every page: the app reads the links i:NAME?params and answers through the functions below.
var page = 0;

function $(id) {
  return document.getElementById(id);
}

function go(url) {
  location.href = url;
}

function esc(s) {
  return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return '&#' + c.charCodeAt(0) + ';'; });
}

function btn(word, url) {
  return '<button data-url="' + esc(url) + '" onclick="go(this.dataset.url)">' + word + '</button>';
}

function alert_(msg) {
  $('msg').textContent = msg;
}

// each list page gives acts(order), the buttons of an order, and reload(page)
function orders(list) {
  $('list').innerHTML = list.length ? list.map(function (o) {
    return '<div class="order"><b>' + esc(o.shop) + '</b> ' + esc(o.address) +
      '<br>配送费 ' + o.fee + (o.tip ? ' 小费 ' + o.tip : '') + ' · ' + esc(o.state) +
      '<br>' + btn('电话', 'i:tel?' + o.tel) + btn('导航', 'i:gps?&la=' + o.la + '&lon=' + o.lo) + acts(o) + '</div>';
  }).join('') : '<p>没有订单</p>';
}

function ok(reply) {
  alert_(reply.msg);
  reload(page);
}

function more(step) {
  page = Math.max(0, page + step);
  reload(page);
}
