/*
 * highlight.js - record page script (bundled asset): marks the words of a search in the record.
 * RecordView.highlightWords calls highlightWords(words) after loading a record opened from a search;
 * every occurrence of each word (any case) is wrapped in a span.ubsearch.
 */

function highlightWords(words) {
	var list = words.split(/\s+/), parts = [];
	for (var i = 0; i < list.length; i++) {
		var w = list[i].replace(/^\W+|\W+$/g, '');
		if (w.length > 0)
			parts.push(w.replace(/[.*+?^${}()|[\]\\]/g, '\\$&'));
	}
	if (parts.length === 0)
		return;
	var re = new RegExp(parts.join('|'), 'gi'), nodes = [];
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
	for (var n = walker.nextNode(); n; n = walker.nextNode()) {
		if (!/^(SCRIPT|STYLE)$/.test(n.parentNode.nodeName))
			nodes.push(n);
	}
	for (var j = 0; j < nodes.length; j++) {
		var t = nodes[j], m;
		re.lastIndex = 0;
		while ((m = re.exec(t.nodeValue)) !== null) {
			var hit = t.splitText(m.index);
			t = hit.splitText(m[0].length);
			var span = document.createElement('span');
			span.className = 'ubsearch';
			span.style.backgroundColor = '#FFFF00';
			hit.parentNode.replaceChild(span, hit);
			span.appendChild(hit);
			re.lastIndex = 0;
		}
	}
}
