/*
 * notes.js - record page script (bundled asset): the selection side of notes, glimpse and copy.
 * getHTMLOfSelection(n) gives {text, length} for the "ubnote:" and "ubglimpse:" alerts: text is the
 * page text from the start of the selection, at most n characters, and length is the selection's
 * length, both counted in the page text of notesPageText. The app stores text as the note's
 * startLocation and hands it back with length to androidHighlight / listNotes (notes_an.js), which
 * find the first place text occurs in the page text again.
 * getTextForCopying() gives {text} for the "ubcopy:" alert.
 */

/* The page text: the body's text nodes in order, every run of white space as one space, and a space
 * where the text passes into another block. at[i] is [text node, offset] of character i (null for
 * an added space). */
function notesPageText() {
	var text = '', at = [], lastBlock = null;
	var w = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	for (var node = w.nextNode(); node; node = w.nextNode()) {
		var block = node.parentNode;
		while (block !== document.body && window.getComputedStyle(block).display.indexOf('inline') === 0)
			block = block.parentNode;
		if (block !== lastBlock && text.length > 0 && text.charAt(text.length - 1) !== ' ') {
			text += ' ';
			at.push(null);
		}
		lastBlock = block;
		var s = node.nodeValue;
		for (var i = 0; i < s.length; i++) {
			var c = s.charAt(i);
			if (/\s/.test(c)) {
				if (text.length === 0 || text.charAt(text.length - 1) === ' ')
					continue;
				c = ' ';
			}
			text += c;
			at.push([node, i]);
		}
	}
	return {text: text, at: at};
}

function getHTMLOfSelection(n) {
	var sel = window.getSelection();
	if (sel.rangeCount === 0)
		return {text: '', length: 0};
	var r = sel.getRangeAt(0), p = notesPageText(), start = -1, end = -1;
	for (var i = 0; i < p.at.length; i++) {
		var a = p.at[i];
		if (a && r.comparePoint(a[0], a[1]) >= 0 && r.comparePoint(a[0], a[1] + 1) <= 0) {
			if (start < 0)
				start = i;
			end = i + 1;
		}
	}
	if (start < 0)
		return {text: '', length: 0};
	return {text: p.text.substring(start, Math.min(end, start + n)), length: end - start};
}

function getTextForCopying() {
	return {text: window.getSelection().toString()};
}
