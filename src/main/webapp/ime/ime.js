// Stand-in for the pinyin input method of the IME page: it defines what the page calls and lets
// every key through, so the page works as a plain editor.
var IME = { InputArea: null };

function BodyOnLoad() {
  IME.InputArea = document.getElementById("InputArea");
  IME.InputArea.focus();
}

function ImeKeyDown(event) { return true; }

function ImeKeyPress(event) { return true; }

function ImeKeyUp(event) { return true; }
