// Puts a 粘贴 button beside each identity field; IdentityPasteBridge answers
// through window.__ngIdentityPasteResult.
(function () {
  if (window.__ngIdentityPasteResult) return;
  var words = {not_focused: '未聚焦', empty: '剪贴板为空', too_long: '内容过长', unavailable: '无法读取'};
  var pending = {};
  var notes = {};
  var counter = 0;
  ['guestRealname', 'guestIdentity', 'deleteName', 'deleteIdentity'].forEach(function (key) {
    var field = document.getElementById(key);
    if (!field) return;
    var button = document.createElement('button');
    button.type = 'button';
    button.textContent = '粘贴';
    var note = document.createElement('span');
    field.insertAdjacentElement('afterend', button);
    button.insertAdjacentElement('afterend', note);
    notes[key] = note;
    button.addEventListener('click', function () {
      counter = (counter + 1) % 1000000000;
      pending[key] = Date.now() + '-' + counter;
      note.textContent = '';
      IdentityPasteBridge.paste(key, pending[key]);
    });
  });
  window.__ngIdentityPasteResult = function (key, token, text, status) {
    if (!notes[key] || pending[key] !== token) return;
    delete pending[key];
    if (status === 'ok') {
      var field = document.getElementById(key);
      field.value = text;
      field.dispatchEvent(new Event('input', {bubbles: true}));
    } else {
      notes[key].textContent = words[status] || status;
    }
  };
})();
