-- Server stand-in sample content: the table of contents of journal 7002 (Journal.getArticles).
CREATE TABLE articles (toc INTEGER, title TEXT, url TEXT);
INSERT INTO articles VALUES (1, 'NSAIDs and the kidney', 'https://www.example.org/spr/2-1');
