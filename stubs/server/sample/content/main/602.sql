-- Server stand-in sample content: category 602 "Drug Interactions" (602.db): the interaction tables read by DIFDB
-- (id, intr, iad, iae, se) plus the SQL-style category tables; ct holds the interaction monographs (see 101.sql for
-- how the builder encodes ct).
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE id (name TEXT, drugid INTEGER, generic INTEGER, class INTEGER);
CREATE TABLE intr (drugid1 INTEGER, drugid2 INTEGER, code INTEGER, severity TEXT);
CREATE TABLE iad (effectid INTEGER, drugid TEXT);
CREATE TABLE iae (effectid INTEGER, singleeffect TEXT, effect TEXT);
CREATE TABLE se (severity TEXT, text TEXT);

INSERT INTO pt VALUES ('rid', '10');
INSERT INTO pt VALUES ('len', '1');
INSERT INTO pt VALUES ('type', 'interactions');
INSERT INTO pt VALUES ('interactionskey', '6000');
INSERT INTO pt VALUES ('default', '6000');
INSERT INTO pt VALUES ('css', 'body { font-family: sans-serif; }');

-- drug ids: 1 aspirin, 2 warfarin, 3 ibuprofen, 4 amoxicillin; brand names (class 0, generic 0), the generic name
-- (generic 1) and the class name (class 1)
INSERT INTO id VALUES ('Aspirin', 1, 1, 0);
INSERT INTO id VALUES ('Bayer Aspirin', 1, 0, 0);
INSERT INTO id VALUES ('Salicylates', 1, 0, 1);
INSERT INTO id VALUES ('Warfarin', 2, 1, 0);
INSERT INTO id VALUES ('Coumadin', 2, 0, 0);
INSERT INTO id VALUES ('Anticoagulants', 2, 0, 1);
INSERT INTO id VALUES ('Ibuprofen', 3, 1, 0);
INSERT INTO id VALUES ('Advil', 3, 0, 0);
INSERT INTO id VALUES ('Motrin', 3, 0, 0);
INSERT INTO id VALUES ('NSAIDs', 3, 0, 1);
INSERT INTO id VALUES ('Amoxicillin', 4, 1, 0);
INSERT INTO id VALUES ('Amoxil', 4, 0, 0);
INSERT INTO id VALUES ('Penicillins', 4, 0, 1);

INSERT INTO intr VALUES (1, 2, 6001, '1');
INSERT INTO intr VALUES (3, 2, 6002, '1');
INSERT INTO intr VALUES (3, 1, 6003, '2');
INSERT INTO intr VALUES (4, 2, 6004, '3');

INSERT INTO iae VALUES (1, 'May increase the risk of bleeding.', 'Additive risk of bleeding.');
INSERT INTO iae VALUES (2, 'May irritate the stomach lining.', 'Additive gastrointestinal irritation.');
INSERT INTO iad VALUES (1, '1');
INSERT INTO iad VALUES (1, '2');
INSERT INTO iad VALUES (1, '3');
INSERT INTO iad VALUES (2, '1');
INSERT INTO iad VALUES (2, '3');

INSERT INTO se VALUES ('X', 'Contraindicated: do not use together.');
INSERT INTO se VALUES ('1', 'Major: avoid the combination or monitor closely.');
INSERT INTO se VALUES ('2', 'Moderate: monitor; a change of dose may be needed.');
INSERT INTO se VALUES ('3', 'Minor: usually no action needed.');
INSERT INTO se VALUES ('N', 'No interaction is known.');

INSERT INTO catind VALUES (1, -1, 'Interactions', 0, 0, 1, 1, '', '', 1);
INSERT INTO catind VALUES (2, 1, 'Aspirin - Warfarin', 6001, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (3, 1, 'Amoxicillin - Warfarin', 6004, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (4, 1, 'Ibuprofen - Aspirin', 6003, 0, 3, 0, '', '', 1);
INSERT INTO catind VALUES (5, 1, 'Ibuprofen - Warfarin', 6002, 0, 4, 0, '', '', 1);

INSERT INTO ct VALUES ('6000', 'Interaction significance', '<body><h1>Interaction significance</h1>
<p>X: contraindicated. 1: major. 2: moderate. 3: minor.</p></body>', 1, NULL, NULL);
INSERT INTO ct VALUES ('6001', 'Aspirin - Warfarin', '<body><h1>Aspirin - Warfarin</h1>
<h2><a name="page1"></a>Effect</h2><p>Aspirin inhibits platelets and may displace warfarin; the risk of bleeding rises.</p>
<h2><a name="page2"></a>Management</h2><p>Avoid unless the benefit is clear; monitor the INR and for signs of bleeding. See <a href="1003">Warfarin</a>.</p></body>', 1,
'{"h":[{"t":"Effect","p":"1","h":[]},{"t":"Management","p":"2","h":[]}]}', NULL);
INSERT INTO ct VALUES ('6002', 'Ibuprofen - Warfarin', '<body><h1>Ibuprofen - Warfarin</h1>
<h2><a name="page1"></a>Effect</h2><p>NSAIDs add to the bleeding risk of warfarin and may injure the gastric mucosa.</p>
<h2><a name="page2"></a>Management</h2><p>Prefer paracetamol for pain; if an NSAID is needed, monitor closely.</p></body>', 1,
'{"h":[{"t":"Effect","p":"1","h":[]},{"t":"Management","p":"2","h":[]}]}', NULL);
INSERT INTO ct VALUES ('6003', 'Ibuprofen - Aspirin', '<body><h1>Ibuprofen - Aspirin</h1>
<h2><a name="page1"></a>Effect</h2><p>Ibuprofen may reduce the antiplatelet effect of low-dose aspirin.</p>
<h2><a name="page2"></a>Management</h2><p>Take aspirin at least 30 minutes before ibuprofen.</p></body>', 1,
'{"h":[{"t":"Effect","p":"1","h":[]},{"t":"Management","p":"2","h":[]}]}', NULL);
INSERT INTO ct VALUES ('6004', 'Amoxicillin - Warfarin', '<body><h1>Amoxicillin - Warfarin</h1>
<h2><a name="page1"></a>Effect</h2><p>Antibiotics may raise the INR in some patients.</p></body>', 1,
'{"h":[{"t":"Effect","p":"1","h":[]}]}', NULL);
