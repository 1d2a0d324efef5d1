-- Server stand-in sample content: the table of contents of journal 7001 (Journal.getArticles).
CREATE TABLE articles (toc INTEGER, title TEXT, url TEXT);
INSERT INTO articles VALUES (1, 'Aspirin in primary prevention', 'https://www.example.org/sjm/1-1');
INSERT INTO articles VALUES (2, 'Warfarin dosing and the INR', 'https://www.example.org/sjm/1-2');
