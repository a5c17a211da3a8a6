-- Seed of the SQL Server stand-in (stubs/tds/TdsServer.java): the tables that the app's SQL names,
-- with sample data, and the search procedure that the query buttons call. Run by H2 (MSSQLServer
-- mode); CREATE PROCEDURE is kept by the stand-in itself. Statements end with a semicolon at a line end.

CREATE TABLE UserInfo (UserNo NVARCHAR(20) PRIMARY KEY, UserName NVARCHAR(50), pwd_mobile NVARCHAR(50),
  shoujiId NVARCHAR(64), CDKey NVARCHAR(50));
INSERT INTO UserInfo VALUES ('zhang', '张三', '123456', NULL, NULL), ('li', '李四', '654321', NULL, NULL);

-- Signed-in count, and the licensed seat count: no seats are granted, so every login is refused.
CREATE TABLE S09A (S09A001 INT);
INSERT INTO S09A VALUES (0);
CREATE TABLE S04A (UserNumber INT);
INSERT INTO S04A VALUES (0);

CREATE TABLE app_config (id INT PRIMARY KEY, title NVARCHAR(50), [sql] NVARCHAR(200), operation NVARCHAR(20),
  [order] INT, btnname NVARCHAR(20), columnWidth INT, columnHeight INT, btime NVARCHAR(20),
  CanShu1 NVARCHAR(50), CanShu2 NVARCHAR(50), CanShu3 NVARCHAR(50));
INSERT INTO app_config VALUES
  (1, '物料查询', 'exec sp_goods', 'query', 3, '查询', 100, 40, NULL, '编码/名称', NULL, NULL),
  (2, '入库查询', 'exec sp_goods', 'query', 1, NULL, NULL, NULL, '1', NULL, NULL, NULL),
  (3, '分组查询', 'exec sp_goods', 'query', 2, '筛选', NULL, NULL, NULL, NULL, '厂点', '分组'),
  (4, '销售查询', 'exec sp_goods', 'query', 4, '查询', NULL, NULL, NULL, NULL, NULL, NULL);
CREATE TABLE user_app_config (userNo NVARCHAR(20), btnno INT);
INSERT INTO user_app_config VALUES ('zhang', 1), ('zhang', 2), ('zhang', 3), ('li', 4);

-- Records, each with a small solid PNG square (red, green, blue, yellow).
CREATE TABLE goods (code NVARCHAR(20), name NVARCHAR(50), factory NVARCHAR(20), grp NVARCHAR(20), indate DATE,
  photo VARBINARY);
INSERT INTO goods VALUES
  ('A001', '钢板', '一厂', '原料', DATE '2026-03-01', X'89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da63b8a3a141126218d530aa61f86a000032042c1084243fda0000000049454e44ae426082'),
  ('A002', '钢管', '二厂', '原料', DATE '2026-06-15', X'89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da63d0586043126218d530aa61f86a000026620410556d20080000000049454e44ae426082'),
  ('B001', '螺栓', '一厂', '配件', DATE '2026-09-30', X'89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da63d0083841126218d530aa61f86a00007fb7401043b6a7f60000000049454e44ae426082'),
  ('C001', '油漆', '三厂', '辅料', DATE '2026-11-20', X'89504e470d0a1a0a0000000d494844520000001000000010080200000090916836000000164944415478da6378b6458424c430aa6154c3f0d500006badae10ddd288880000000049454e44ae426082');

CREATE PROCEDURE sp_goods @key NVARCHAR(50), @btime NVARCHAR(20) = '1900-01-01', @etime NVARCHAR(20) = '9999-12-31',
  @CanShu2 NVARCHAR(20) = '%%', @CanShu3 NVARCHAR(20) = '%%'
AS SELECT code AS [编码], name AS [名称], factory AS [厂点], grp AS [分组], indate AS [日期], photo AS [图片]
  FROM goods WHERE (code LIKE CONCAT('%', @key, '%') OR name LIKE CONCAT('%', @key, '%'))
  AND indate BETWEEN @btime AND @etime
  AND factory LIKE CONCAT('%', @CanShu2, '%') AND grp LIKE CONCAT('%', @CanShu3, '%')
  ORDER BY code;
