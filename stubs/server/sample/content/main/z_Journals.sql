-- Server stand-in sample content: the journal category "Journals" (cats.sql, cattype 2). A legacy category: each
-- row of recs becomes one record of the DatabaseFile z_Journals_<creator id> (ContentBuilder.writeLegacyFile);
-- ContentCategory.getJournals makes a Journal of each (id, title). Journal <id>'s table of contents is journal_<id>.sql.
CREATE TABLE recs (id INTEGER, title TEXT, jcode TEXT, issue TEXT, message TEXT, html TEXT);
INSERT INTO recs VALUES (7001, 'Sample Journal of Medicine', 'SJM', 'Vol 1 Issue 1', '', '');
INSERT INTO recs VALUES (7002, 'Sample Pharmacy Review', 'SPR', 'Vol 2 Issue 3', '', '');
