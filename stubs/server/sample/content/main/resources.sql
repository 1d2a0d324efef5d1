-- Server stand-in sample content: the resource store (resources.db).
-- Resource id 2 is never part of the sample (the server stand-in ships no DRM resource).
-- bundle_files holds the files of each resource bundle; the builder zips them into the bundle's blob and drops it.
CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, extra TEXT, blob BLOB);
CREATE TABLE bundle_files (bundle_id INTEGER, name TEXT, data BLOB);
-- the category mask: one 0x00 byte (pt rid=10, len=1 in each category DB)
INSERT INTO resources VALUES (10, 'MSK', '', X'00');
-- features: notes and full-text search
INSERT INTO resources VALUES (11, 'NTS', '', 'notes');
INSERT INTO resources VALUES (12, 'FTR', '', 'fulltext');
-- category icons (PNG) for the home list
INSERT INTO resources VALUES (20, 'DHI', 'Sample Drug Guide', X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C6338A1A14115C4306AD0A841A3068D1A346AD0A841036F1000B53B761FEFB4F0C00000000049454E44AE426082');
INSERT INTO resources VALUES (21, 'DHI', 'Sample Disease Guide', X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C63D008384115C4306AD0A841A3068D1A346AD0A841036F1000EF1AD01FC23579680000000049454E44AE426082');
INSERT INTO resources VALUES (22, 'DHI', 'Sample Lab Tests', X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C63D058604315C4306AD0A841A3068D1A346AD0A841036F10001B26491F11D3E2C50000000049454E44AE426082');
-- bundle 30: the figures of the disease guide (record 2001 links img:fig1,30,fig1.png)
INSERT INTO resources VALUES (30, 'BND', 'Disease figures', NULL);
INSERT INTO bundle_files VALUES (30, 'fig1.png', X'89504E470D0A1A0A0000000D4948445200000040000000280802000000C1AC6BBE0000005949444154789CEDCF5109002014C0C017C7FE18CC0886F0E310060B709BB3D7D70D1734A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AD0801634A0050D6841035AF0D8052F91F900E46208360000000049454E44AE426082');
INSERT INTO bundle_files VALUES (30, 'an.css', 'body { font-family: sans-serif; }');
-- the legacy category Casebook (z_Casebook.sql) is reached by links from records only: hidden from the home list
INSERT INTO resources VALUES (60, 'HID', 'Casebook', '');
-- MEDLINE search (adds the MEDLINE category to the home list)
INSERT INTO resources VALUES (41, 'MLC', 'MEDLINE Search', 'medline');
-- flash-card decks (itemizedcontent.Deck): extra = "name^more decks URL" (%id% = customer key), blob = JSON decks
INSERT INTO resources VALUES (40, 'FCD', 'Study Decks^https://www.example.org/decks?ck=%id%', '[{"id":1,"title":"Drug classes","cards":[{"id":1,"front":"Warfarin","back":"Anticoagulant (vitamin K antagonist)"},{"id":2,"front":"Ibuprofen","back":"NSAID"},{"id":3,"front":"Amoxicillin","back":"Penicillin antibiotic"}]},{"id":2,"title":"Lab ranges","cards":[{"id":1,"front":"Sodium","back":"135-145 mmol/L"},{"id":2,"front":"INR on warfarin","back":"2.0-3.0"}]}]');
-- the custom splash (utility.SplashScreen): a PNG shown at start
INSERT INTO resources VALUES (50, 'SPL', 'START', X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C6338A1A14115C4306AD0A841A3068D1A346AD0A841036F1000B53B761FEFB4F0C00000000049454E44AE426082');
