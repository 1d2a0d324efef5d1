-- Server stand-in sample content: the category "Casebook" (cats.sql, catcode 107, cattype 1). A legacy category,
-- like z_Journals.sql: each row of recs becomes one record of the DatabaseFile z_Casebook_<creator id> and its id
-- one entry of the code index i_Casebook (ContentBuilder.writeLegacyFile); the html follows the four strings.
-- No index reads a legacy category, so it is hidden from the home list (resources.sql); records link to its
-- records by id (Atrial Fibrillation, 102.sql).
CREATE TABLE recs (id INTEGER, title TEXT, jcode TEXT, issue TEXT, message TEXT, html TEXT);
INSERT INTO recs VALUES (5001, 'New atrial fibrillation', '', '', '', '<html><body><h1>New atrial fibrillation</h1>
<p>A 72-year-old woman has palpitations for two days. The ECG shows atrial fibrillation at 120 per minute.</p>
<p>Rate control first; her stroke risk score is 4, so she starts an anticoagulant.</p></body></html>');
INSERT INTO recs VALUES (5002, 'Bleeding on warfarin', '', '', '', '<html><body><h1>Bleeding on warfarin</h1>
<p>A 68-year-old man taking warfarin for atrial fibrillation has nosebleeds after a course of ibuprofen.</p>
<p>His INR is 4.8. Warfarin is held for one dose and the ibuprofen stopped; the INR is checked again in two days.</p></body></html>');
