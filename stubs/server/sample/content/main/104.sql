-- Server stand-in sample content: category 104 "Sample Self-Assessment" (104.db): an exams category (ts, tq, tp)
-- with the SQL-style category tables; record 4001 (type 2) presents exam 4001 (see 101.sql for how ct is encoded).
-- An exam's ts.id is its index entry's code: the index finds the exam's progress by it.
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE ts (id INTEGER, about_code INTEGER, version INTEGER, title TEXT);
CREATE TABLE tq (id INTEGER, test_id INTEGER, q_order INTEGER, question TEXT, choices TEXT, answer INTEGER, explanation TEXT);
CREATE TABLE tp (test_id INTEGER, name TEXT, value TEXT);

INSERT INTO pt VALUES ('rid', '10');
INSERT INTO pt VALUES ('len', '1');
INSERT INTO pt VALUES ('css', 'body { font-family: sans-serif; }');

INSERT INTO catind VALUES (1, -1, 'Exams', 0, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (2, 1, 'Pharmacology basics', 4001, 0, 1, 0, '', '', 2);
INSERT INTO catind VALUES (3, 1, 'About these exams', 4002, 0, 2, 0, '', '', 1);

INSERT INTO ts VALUES (4001, 4001, 1, 'Pharmacology basics');
INSERT INTO tp VALUES (4001, 'randomize', 'false');
INSERT INTO tq VALUES (1, 4001, 1, 'Which laboratory test monitors warfarin therapy?', '["Complete blood count","INR","HbA1c","Serum sodium"]', 1, 'Warfarin is dosed to a target INR, usually 2.0 to 3.0.');
INSERT INTO tq VALUES (2, 4001, 2, 'Which drug class does ibuprofen belong to?', '["Penicillins","Anticoagulants","NSAIDs","Salicylates"]', 2, 'Ibuprofen is a non-steroidal anti-inflammatory drug.');
INSERT INTO tq VALUES (3, 4001, 3, 'Low-dose aspirin is used mainly for its effect on:', '["Platelets","Blood glucose","Bacteria","Blood pressure"]', 0, 'Aspirin irreversibly inhibits platelet cyclooxygenase.');

INSERT INTO ct VALUES ('4001', 'Pharmacology basics', '<body><h1>Pharmacology basics</h1><p>Three questions on the drugs of the Sample Drug Guide.</p></body>', 2, NULL, NULL);
INSERT INTO ct VALUES ('4002', 'About these exams', '<body><h1>About these exams</h1><p>Each exam shows one question at a time. Review the <a href="1001">Aspirin</a> record first, then <a href="4001">take the exam</a>.</p></body>', 1, NULL, NULL);
