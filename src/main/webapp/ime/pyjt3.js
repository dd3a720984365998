// Stand-in for the pinyin table of the IME page: the real table is not part of this project, so
// the page carries no candidates and works as a plain editor.
var PYJT = {};
