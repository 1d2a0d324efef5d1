-- Server stand-in sample content: category 102 "Sample Disease Guide" (102.db, SQL-style category).
-- ct.data, ct.jheads and ct.heading are written here as plain text; the builder encodes them (see 101.sql).
CREATE TABLE pt (name TEXT, value TEXT);
CREATE TABLE dt (name TEXT, data BLOB);
CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB);
CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER);
CREATE TABLE sections (parent_id INTEGER, sort_index INTEGER, label TEXT);

INSERT INTO pt VALUES ('rid', '10');
INSERT INTO pt VALUES ('len', '1');
INSERT INTO pt VALUES ('default', '2001');
INSERT INTO pt VALUES ('css', 'body { font-family: serif; } h2 { color: #6b1f1f; }');
INSERT INTO pt VALUES ('banner480', 'banner.png');
INSERT INTO dt VALUES ('banner.png', X'89504E470D0A1A0A0000000D4948445200000040000000280802000000C1AC6BBE0000005949444154789CEDCF5109002014C0C017C7FE18CC0886F0E310060B709BB3D7D70D1734A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AF0D8052F91F900E46208360000000049454E44AE426082');
INSERT INTO dt VALUES ('heart.png', X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C6338A1A14115C4306AD0A841A3068D1A346AD0A841036F1000B53B761FEFB4F0C00000000049454E44AE426082');

-- index: "Systems" tab with one node per body system (second level), "A-Z" tab with the records
INSERT INTO catind VALUES (1, -1, 'Systems', 0, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (2, -1, 'A-Z', 0, 0, 2, 1, '', '', 1);
INSERT INTO catind VALUES (3, 1, 'Cardiovascular', 0, 0, 1, 1, 'heart.png', '', 1);
INSERT INTO catind VALUES (4, 1, 'Respiratory', 0, 0, 2, 1, '', '', 1);
INSERT INTO catind VALUES (5, 1, 'Endocrine', 0, 0, 3, 1, '', '', 1);
INSERT INTO catind VALUES (6, 3, 'Hypertension', 2001, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (7, 3, 'Atrial Fibrillation', 2004, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (8, 4, 'Asthma', 2002, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (9, 5, 'Diabetes Mellitus, Type 2', 2003, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (10, 2, 'Asthma', 2002, 0, 1, 0, '', '', 1);
INSERT INTO catind VALUES (11, 2, 'Atrial Fibrillation', 2004, 0, 2, 0, '', '', 1);
INSERT INTO catind VALUES (12, 2, 'Diabetes Mellitus, Type 2', 2003, 0, 3, 0, '', '', 1);
INSERT INTO catind VALUES (13, 2, 'Hypertension', 2001, 0, 5, 0, '', '', 1);
INSERT INTO catind VALUES (14, 3, 'Heart Murmurs', 2005, 0, 3, 0, '', '', 1);
INSERT INTO catind VALUES (15, 2, 'Heart Murmurs', 2005, 0, 4, 0, '', '', 1);

INSERT INTO sections VALUES (2, 1, 'A');
INSERT INTO sections VALUES (2, 3, 'D');
INSERT INTO sections VALUES (2, 4, 'H');

INSERT INTO ct VALUES ('2001', 'Hypertension', '<body><h1>Hypertension</h1>
<h2><a name="page1"></a>Definition</h2><p>Persistent systolic blood pressure of 130 mm Hg or more, or diastolic pressure of 80 mm Hg or more.</p>
<p><a href="img:fig1,30,fig1.png">Figure 1: blood pressure categories</a></p>
<h2><a name="page2"></a>Treatment</h2><p>Lifestyle changes first; thiazide diuretics, ACE inhibitors or calcium channel blockers as first-line drugs.</p>
<h3><a name="page3"></a>Follow-up</h3><p>Check the <a href="3001">Basic Metabolic Panel</a> after starting an ACE inhibitor.</p></body>', 1,
'{"h":[{"t":"Definition","p":"1","h":[]},{"t":"Treatment","p":"2","h":[{"t":"Follow-up","p":"3","h":[]}]}]}', NULL);

INSERT INTO ct VALUES ('2002', 'Asthma', '<body><h1>Asthma</h1>
<h2><a name="page1"></a>Definition</h2><p>Chronic inflammatory disease of the airways with reversible airflow obstruction.</p>
<h2><a name="page2"></a>Treatment</h2><p>Inhaled corticosteroids for control; short-acting beta agonists for relief. Avoid <a href="1001">Aspirin</a> in aspirin-sensitive asthma.</p></body>', 1,
'{"h":[{"t":"Definition","p":"1","h":[]},{"t":"Treatment","p":"2","h":[]}]}', NULL);

INSERT INTO ct VALUES ('2003', 'Diabetes Mellitus, Type 2', '<body><h1>Diabetes Mellitus, Type 2</h1>
<h2><a name="page1"></a>Diagnosis</h2><p>Fasting plasma glucose of 126 mg/dL or more, or HbA1c of 6.5% or more.</p>
<h2><a name="page2"></a>Monitoring</h2><p>HbA1c every 3 to 6 months; kidney function with the <a href="3001">Basic Metabolic Panel</a>.</p></body>', 1,
'{"h":[{"t":"Diagnosis","p":"1","h":[]},{"t":"Monitoring","p":"2","h":[]}]}', NULL);

INSERT INTO ct VALUES ('2004', 'Atrial Fibrillation', '<body><h1>Atrial Fibrillation</h1>
<h2><a name="page1"></a>Definition</h2><p>An irregularly irregular supraventricular arrhythmia.</p>
<h2><a name="page2"></a>Anticoagulation</h2><p>Stroke prevention with <a href="1003">Warfarin</a> or a direct oral anticoagulant.</p>
<p>Cases: <a href="5001">New atrial fibrillation</a>, <a href="5002">Bleeding on warfarin</a>.</p></body>', 1,
NULL, 'Definition|Anticoagulation');

-- an inline image (img:) that opens full screen, an audio and a video link (served by the stand-in, BASE_URL/media/)
-- and an inline video (vid:)
INSERT INTO ct VALUES ('2005', 'Heart Murmurs', '<body><h1>Heart Murmurs</h1>
<h2><a name="page1"></a>Auscultation</h2><p>Listen over the aortic, pulmonary, tricuspid and mitral areas.</p>
<p><a href="img:areas,30,areas.png"><img src="img:areas,30,areas.png" alt="Auscultation areas"></a></p>
<p><a href="BASE_URL/media/murmur.mp3">Listen: a systolic murmur</a></p>
<h2><a name="page2"></a>Echocardiography</h2><p>Echocardiography shows the valve lesion behind a murmur.</p>
<p><video src="vid:echo,30,echo.mp4" controls></video></p>
<p><a href="BASE_URL/media/echo.mp4">Watch: an echocardiogram</a></p></body>', 1,
'{"h":[{"t":"Auscultation","p":"1","h":[]},{"t":"Echocardiography","p":"2","h":[]}]}', NULL);
