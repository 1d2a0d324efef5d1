-- Server stand-in sample content: the categories list (cats.db). cattype 1 = index, 3 = favorites, 4 = history,
-- 2 = journals (legacy file z_<name>_<creator id>, see z_Journals.sql), 5 = interactions, 7 = web link (name^url), 10 = exams.
CREATE TABLE IF NOT EXISTS cats (name STRING, version INTEGER, catcode INTEGER, metaid INTEGER, cattype INTEGER);
INSERT INTO cats VALUES ('Sample Drug Guide', 3, 101, 0, 1);
INSERT INTO cats VALUES ('Sample Disease Guide', 2, 102, 0, 1);
INSERT INTO cats VALUES ('Sample Lab Tests', 1, 103, 0, 1);
INSERT INTO cats VALUES ('Drug Interactions', 1, 602, 0, 5);
INSERT INTO cats VALUES ('Sample Self-Assessment', 1, 104, 0, 10);
INSERT INTO cats VALUES ('Sample Society^https://www.example.org/', 1, 105, 0, 7);
INSERT INTO cats VALUES ('Journals', 1, 106, 0, 2);
-- a legacy content category: no 107.db, its records are in z_Casebook_<creator id> (see z_Casebook.sql)
INSERT INTO cats VALUES ('Casebook', 1, 107, 0, 1);
INSERT INTO cats VALUES ('Favorites', 1, 9003, 0, 3);
INSERT INTO cats VALUES ('History', 1, 9004, 0, 4);
