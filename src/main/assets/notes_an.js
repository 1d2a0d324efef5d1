/*
 * notes_an.js - record page script (bundled asset): note highlights. Needs notes.js.
 * A note is shown as span.ubnote elements (data-noteid = the note's database id) over `length`
 * characters of the page text from the first place its startLocation occurs (see notes.js).
 * Tapping one goes to note://?noteid=<id>, which RecordViewClient hands to the note-edit handler.
 * Called by RecordView: listNotes(json), androidHighlight, androidChangeColor, androidUnHighlight,
 * unHighlightAllNotes.
 */

var NOTES_COLORS = {pink: '#FFC0CB', green: '#B2F2B2', yellow: '#FFFF80', blue: '#ADD8E6'};

/* json: the array RecordView.getJSONForNoteHighlight gives, [{id, startLocation, length, note, color}] */
function listNotes(json) {
	var notes = JSON.parse(json);
	for (var i = 0; i < notes.length; i++) {
		if (notes[i].startLocation)
			androidHighlight(notes[i].id, notes[i].startLocation, notes[i].length, notes[i].color);
	}
}

function androidHighlight(id, startLocation, length, color) {
	var p = notesPageText(), start = p.text.indexOf(startLocation), pieces = [];
	if (start < 0)
		return;
	for (var i = start; i < start + length && i < p.at.length; i++) {
		var a = p.at[i], last = pieces[pieces.length - 1];
		if (!a)
			continue;
		if (last && last.node === a[0])
			last.to = a[1] + 1;
		else
			pieces.push({node: a[0], from: a[1], to: a[1] + 1});
	}
	for (var j = 0; j < pieces.length; j++) {
		var t = pieces[j].node;
		if (!/\S/.test(t.nodeValue.substring(pieces[j].from, pieces[j].to)))
			continue;
		if (pieces[j].from > 0)
			t = t.splitText(pieces[j].from);
		if (pieces[j].to - pieces[j].from < t.nodeValue.length)
			t.splitText(pieces[j].to - pieces[j].from);
		var span = document.createElement('span');
		span.className = 'ubnote';
		span.setAttribute('data-noteid', id);
		span.style.backgroundColor = NOTES_COLORS[color];
		span.onclick = notesClick;
		t.parentNode.replaceChild(span, t);
		span.appendChild(t);
	}
}

function notesClick() {
	window.location.href = 'note://?noteid=' + this.getAttribute('data-noteid');
	return false;
}

function notesSpans(id) {
	return document.querySelectorAll(id == null ? 'span.ubnote' : 'span.ubnote[data-noteid="' + id + '"]');
}

function androidChangeColor(id, color) {
	var spans = notesSpans(id);
	for (var i = 0; i < spans.length; i++)
		spans[i].style.backgroundColor = NOTES_COLORS[color];
}

function androidUnHighlight(id) {
	var spans = notesSpans(id);
	for (var i = 0; i < spans.length; i++) {
		var parent = spans[i].parentNode;
		while (spans[i].firstChild)
			parent.insertBefore(spans[i].firstChild, spans[i]);
		parent.removeChild(spans[i]);
		parent.normalize();
	}
}

function unHighlightAllNotes() {
	androidUnHighlight(null);
}
