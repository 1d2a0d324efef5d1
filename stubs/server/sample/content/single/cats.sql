-- Server stand-in sample content for a single-category account (SAMPLE-KEY-0003): the app starts in its index.
CREATE TABLE IF NOT EXISTS cats (name STRING, version INTEGER, catcode INTEGER, metaid INTEGER, cattype INTEGER);
INSERT INTO cats VALUES ('Sample Lab Tests', 1, 103, 0, 1);
