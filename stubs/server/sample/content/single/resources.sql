-- Server stand-in sample content for the single-category account: the mask resource only.
CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB);
CREATE TABLE bundle_files (bundle_id INTEGER, name TEXT, data BLOB);
INSERT INTO resources VALUES (10, 'MSK', '', X'00');
