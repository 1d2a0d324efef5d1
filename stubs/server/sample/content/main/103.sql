-- Server stand-in sample content: category 103 "Sample Lab Tests" (103.db, SQL-style category).
-- ct.data, ct.jheads and ct.heading are written here as plain text; the builder encodes them (see 101.sql).
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT);
CREATE VIRTUAL TABLE docs USING fts4(content, title, wordcount);

INSERT INTO pt VALUES ('rid', '10');
INSERT INTO pt VALUES ('len', '1');
INSERT INTO pt VALUES ('fts', 'true');
INSERT INTO pt VALUES ('css', 'body { font-family: sans-serif; } table { border-collapse: collapse; } td { border: 1px solid #999; padding: 2px 6px; }');

INSERT INTO catind VALUES (1, -1, 'Panels', 0, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (2, -1, 'Coagulation', 0, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (3, 1, 'Chemistry', 0, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (4, 1, 'Hematology', 0, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (5, 3, 'Basic Metabolic Panel', 3001, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (6, 4, 'Complete Blood Count', 3003, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (7, 2, 'Prothrombin Time / INR', 3002, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (8, 2, 'Warfarin Monitoring', 3002, 0, 2, 0, '', '', 1);

INSERT INTO ct VALUES ('3001', 'Basic Metabolic Panel', '<body><h1>Basic Metabolic Panel</h1>
<h2><a name="page1"></a>Components</h2><table><tr><td>Sodium</td><td>135-145 mmol/L</td></tr><tr><td>Potassium</td><td>3.5-5.0 mmol/L</td></tr><tr><td>Creatinine</td><td>0.6-1.2 mg/dL</td></tr><tr><td>Glucose</td><td>70-99 mg/dL</td></tr></table>
<h2><a name="page2"></a>Uses</h2><p>Kidney function and electrolytes, for example in <a href="2001">Hypertension</a> and <a href="2003">Diabetes Mellitus, Type 2</a>.</p></body>', 1,
'{"h":[{"t":"Components","p":"1","h":[]},{"t":"Uses","p":"2","h":[]}]}', NULL);

INSERT INTO ct VALUES ('3002', 'Prothrombin Time / INR', '<body><h1>Prothrombin Time / INR</h1>
<h2><a name="page1"></a>Reference range</h2><p>PT 11 to 13.5 seconds; INR 0.8 to 1.1 without anticoagulation.</p>
<h2><a name="page2"></a>Therapeutic range</h2><p>INR 2.0 to 3.0 for most patients taking <a href="1003">Warfarin</a>.</p></body>', 1,
'{"h":[{"t":"Reference range","p":"1","h":[]},{"t":"Therapeutic range","p":"2","h":[]}]}', NULL);

INSERT INTO ct VALUES ('3003', 'Complete Blood Count', '<body><h1>Complete Blood Count</h1>
<h2><a name="page1"></a>Components</h2><table><tr><td>Hemoglobin</td><td>12-17.5 g/dL</td></tr><tr><td>White cells</td><td>4.5-11 x10^9/L</td></tr><tr><td>Platelets</td><td>150-450 x10^9/L</td></tr></table></body>', 1,
'{"h":[{"t":"Components","p":"1","h":[]}]}', NULL);
