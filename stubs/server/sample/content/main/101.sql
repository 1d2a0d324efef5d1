-- Server stand-in sample content: category 101 "Sample Drug Guide" (101.db, SQL-style category).
-- ct.data, ct.jheads and ct.heading are written here as plain text; the builder deflates them (and XORs data with
-- the mask resource pt.rid/pt.len) and fills the full-text table docs from ct.
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT);
CREATE VIRTUAL TABLE docs USING fts4(content, title, wordcount);

INSERT INTO pt VALUES ('rid', '10');
INSERT INTO pt VALUES ('len', '1');
INSERT INTO pt VALUES ('fts', 'true');
INSERT INTO pt VALUES ('default', '1001');
INSERT INTO pt VALUES ('css', 'body { font-family: sans-serif; } h2 { color: #1a4d80; }');

-- index: two tabs; "By Name" lists the records alphabetically, "By Class" has one more level of nodes
INSERT INTO catind VALUES (1, -1, 'By Name', 0, 0, 1, 1, '', '', 1);
INSERT INTO catind VALUES (2, -1, 'By Class', 0, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (3, 1, 'Amoxicillin', 1004, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (4, 1, 'Aspirin', 1001, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (5, 1, 'Ibuprofen', 1002, 0, 3, 0, '', '', 1);
INSERT INTO catind VALUES (6, 1, 'Warfarin', 1003, 0, 4, 0, '', '', 1);
INSERT INTO catind VALUES (7, 2, 'Analgesics', 0, 0, 1, 1, '', '', 1);
INSERT INTO catind VALUES (8, 2, 'Anticoagulants', 0, 0, 2, 1, '', '', 1);
INSERT INTO catind VALUES (9, 2, 'Antibiotics', 0, 0, 3, 1, '', '', 1);
INSERT INTO catind VALUES (10, 7, 'Aspirin', 1001, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (11, 7, 'Ibuprofen', 1002, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (12, 8, 'Warfarin', 1003, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (13, 8, 'Aspirin: antiplatelet use', 1001, 0, 2, 0, '', 'antiplatelet', 1);
INSERT INTO catind VALUES (14, 9, 'Amoxicillin', 1004, 0, 1, 0, '', '', 1);

INSERT INTO sections VALUES (1, 1, 'A');
INSERT INTO sections VALUES (1, 3, 'I');
INSERT INTO sections VALUES (1, 4, 'W');

INSERT INTO ct VALUES ('1001', 'Aspirin', '<body><h1>Aspirin</h1>
<h2><a name="page1"></a>Overview</h2><p>Aspirin (acetylsalicylic acid) is a non-steroidal anti-inflammatory drug used for pain, fever and inflammation.</p>
<h2><a name="page2"></a>Dosage</h2><p>Adults: 325 to 650 mg by mouth every 4 to 6 hours as needed; do not exceed 4 g per day.</p>
<h2><a name="antiplatelet"></a><a name="page3"></a>Antiplatelet use</h2><p>Low-dose aspirin (75 to 100 mg daily) reduces the risk of myocardial infarction. Taken with <a href="1003">Warfarin</a> it raises the risk of bleeding.</p>
<p>See also: <a href="2001">Hypertension</a>. Evidence: <a href="viewdb://medline?id=10000001">PMID 10000001</a>.</p></body>', 1,
'{"h":[{"t":"Overview","p":"1","h":[]},{"t":"Dosage","p":"2","h":[]},{"t":"Antiplatelet use","p":"3","h":[]}]}', NULL);

INSERT INTO ct VALUES ('1002', 'Ibuprofen', '<body><h1>Ibuprofen</h1>
<h2><a name="page1"></a>Overview</h2><p>Ibuprofen is a propionic acid derivative used for mild to moderate pain, fever and inflammatory conditions.</p>
<h2><a name="page2"></a>Dosage</h2><p>Adults: 200 to 400 mg by mouth every 4 to 6 hours as needed; maximum 1.2 g per day without medical advice.</p>
<h2><a name="page3"></a>Cautions</h2><p>Avoid in active peptic ulcer disease. Like <a href="1001">Aspirin</a>, it may increase the effect of <a href="1003">Warfarin</a>.</p></body>', 1,
'{"h":[{"t":"Overview","p":"1","h":[]},{"t":"Dosage","p":"2","h":[]},{"t":"Cautions","p":"3","h":[]}]}', NULL);

INSERT INTO ct VALUES ('1003', 'Warfarin', '<body><h1>Warfarin</h1>
<h2><a name="page1"></a>Overview</h2><p>Warfarin is an oral vitamin K antagonist anticoagulant.</p>
<h2><a name="page2"></a>Monitoring</h2><p>Adjust the dose to an INR of 2.0 to 3.0 for most indications. See <a href="3002">Prothrombin Time / INR</a>.</p>
<h2><a name="page3"></a>Interactions</h2><p>Many drugs interact with warfarin, among them <a href="1001">Aspirin</a> and <a href="1002">Ibuprofen</a>.</p></body>', 1,
NULL, 'Overview|Monitoring|Interactions');

INSERT INTO ct VALUES ('1004', 'Amoxicillin', '<body><h1>Amoxicillin</h1>
<h2><a name="page1"></a>Overview</h2><p>Amoxicillin is a broad-spectrum aminopenicillin antibiotic.</p>
<h2><a name="page2"></a>Dosage</h2><p>Adults: 500 mg by mouth every 8 hours, or 875 mg every 12 hours.</p></body>', 1,
'{"h":[{"t":"Overview","p":"1","h":[]},{"t":"Dosage","p":"2","h":[]}]}', NULL);
