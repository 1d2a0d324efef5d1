/*
 * sections_index.js - record page script (bundled asset): reports the section being read.
 * RecordView calls pageScrollListener() after loading a record. On scrolling, the last section
 * anchor (<a name="page<n>">) at or above the top of the window becomes the current section, and
 * each change is sent as alert({"sectionindex": "<n>"}) to RecordWebChromeClient (RecordView.setSection
 * adds the "#page" itself).
 */

function pageScrollListener() {
	var current = null;
	window.addEventListener('scroll', function () {
		var anchors = document.querySelectorAll('a[name^="page"]'), name = null;
		for (var i = 0; i < anchors.length && anchors[i].getBoundingClientRect().top <= 1; i++)
			name = anchors[i].name;
		if (name !== null && name !== current) {
			current = name;
			alert(JSON.stringify({sectionindex: name.substring(4)}));
		}
	});
}
