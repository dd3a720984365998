/*
 * Pins the exact strings each SQL dialect adapter writes: type names, casts, index drops,
 * constants, concatenation, the current time, LIKE escapes and two capability flags. Base is
 * checked beside MySQL, DB2, SQLServer and Oracle. The converted helper runs convertType before
 * sqlType, so the second test shows what a type becomes when placed in a dialect.
 */
package mm.db.sql.adapter;

import static org.junit.Assert.assertEquals;

import java.sql.SQLException;
import java.sql.Types;

import mm.db.Type;
import mm.db.sql.Adapter;

import org.junit.Test;

public class AdapterTest {

    @Test
    public void eachDialectWritesItsOwnTypesAndIndexDrops() throws SQLException {
        Type blob = new Type(Types.BLOB, 0, 0);
        Adapter mysql = MySQL.INSTANCE, db2 = DB2.INSTANCE, sqlserver = SQLServer.INSTANCE;
        assertEquals("MEDIUMBLOB", mysql.sqlType(blob));
        // DB2 gives BLOB an explicit size, also inside a cast, while MySQL and SQLServer write
        // their own type names.
        assertEquals("BLOB(2000000)", db2.sqlType(blob));
        assertEquals("CAST(x AS BLOB(2000000))", db2.sqlCast("x", blob));
        assertEquals("IMAGE", sqlserver.sqlType(blob));
        assertEquals("BLOB", Base.INSTANCE.sqlType(blob));
        // MySQL names the table with ON, DB2 and Oracle drop by index name alone, and Base
        // qualifies the index as t.i.
        assertEquals("DROP INDEX i ON t", mysql.sqlDropIndex("t", "i"));
        assertEquals("DROP INDEX i", db2.sqlDropIndex("t", "i"));
        assertEquals("DROP INDEX i", Oracle.INSTANCE.sqlDropIndex("t", "i"));
        assertEquals("DROP INDEX t.i", Base.INSTANCE.sqlDropIndex("t", "i"));
    }

    static String converted(Adapter a, int type, int precision, int scale) throws SQLException {
        Type t = new Type(type, precision, scale);
        // convertType alters the Type itself, so sqlType afterwards writes the converted form; for
        // MySQL, DOUBLE with 8,2 becomes DECIMAL(8,2) and BIGINT 19 becomes INTEGER.
        a.convertType(t);
        return a.sqlType(t);
    }

    @Test
    public void typeStringsAfterConversion() throws SQLException {
        assertEquals("INTEGER", converted(MySQL.INSTANCE, Types.BIGINT, 19, 0));
        assertEquals("VARCHAR(10)", converted(MySQL.INSTANCE, Types.CHAR, 10, 0));
        assertEquals("DECIMAL(8,2)", converted(MySQL.INSTANCE, Types.DOUBLE, 8, 2));
        assertEquals("MEDIUMTEXT", converted(MySQL.INSTANCE, Types.LONGVARCHAR, 0, 0));
        assertEquals("CLOB(2000000)", converted(DB2.INSTANCE, Types.LONGVARCHAR, 0, 0));
        assertEquals("IMAGE", converted(SQLServer.INSTANCE, Types.LONGVARBINARY, 0, 0));
        assertEquals("INTEGER", converted(Oracle.INSTANCE, Types.NUMERIC, 38, 0));
        assertEquals("DECIMAL(9,3)", converted(Oracle.INSTANCE, Types.NUMERIC, 9, 3));
        assertEquals("DATE", converted(Oracle.INSTANCE, Types.DATE, 0, 0));
        assertEquals("VARCHAR(5)", converted(Base.INSTANCE, Types.VARCHAR, 5, 0));
    }

    @Test
    public void constantsCastsConcatenationNowAndEscapes() throws SQLException {
        Type varchar = new Type(Types.VARCHAR, 9, 0), integer = new Type(Types.INTEGER, 0, 0);
        // The argument already carries its quotes; MySQL doubles each backslash inside, so a\b
        // becomes a\\b, while Base returns 'x' as given.
        assertEquals("'a\\\\b'", MySQL.INSTANCE.sqlStringConstant("'a\\b'"));
        assertEquals("'x'", Base.INSTANCE.sqlStringConstant("'x'"));
        // Base writes a date as a JDBC escape timestamp at midnight; Oracle drops the fractional
        // seconds and uses TO_DATE with a format mask.
        assertEquals("{ts '2020-01-02 00:00:00.0'}", Base.INSTANCE.sqlDateConstant("2020-01-02"));
        assertEquals("TO_DATE('2020-01-02 03:04:05', 'YYYY-MM-DD HH24:MI:SS')", Oracle.INSTANCE.sqlTimestampConstant("2020-01-02 03:04:05.5"));
        assertEquals("CAST(x AS VARCHAR(9))", Base.INSTANCE.sqlCast("x", varchar));
        // DB2 casts to VARCHAR through CHAR(254), VARCHAR(255) and RTRIM regardless of the length
        // 9, whereas Base casts straight to VARCHAR(9).
        assertEquals("RTRIM(CAST(CAST(x AS CHAR(254)) AS VARCHAR(255)))", DB2.INSTANCE.sqlCast("x", varchar));
        // MySQL writes an integer cast as adding zero, but keeps CAST for DATE.
        assertEquals("((x)+0)", MySQL.INSTANCE.sqlCast("x", integer));
        assertEquals("CAST(x AS DATE)", MySQL.INSTANCE.sqlCast("x", new Type(Types.DATE, 0, 0)));
        assertEquals("CONCAT(a,b)", MySQL.INSTANCE.sqlStringConcatenation("a", "b"));
        assertEquals("a || b", Base.INSTANCE.sqlStringConcatenation("a", "b"));
        assertEquals("a + b", SQLServer.INSTANCE.sqlStringConcatenation("a", "b"));
        assertEquals("NOW()", Base.INSTANCE.sqlNow());
        assertEquals("CURRENT TIMESTAMP", DB2.INSTANCE.sqlNow());
        assertEquals("SYSDATE", Oracle.INSTANCE.sqlNow());
        assertEquals("GETDATE()", SQLServer.INSTANCE.sqlNow());
        // Base adds no ESCAPE clause by default; DB2 names backslash as the escape character.
        assertEquals("", Base.INSTANCE.sqlDefaultLikeEscape());
        assertEquals("ESCAPE '\\'", DB2.INSTANCE.sqlDefaultLikeEscape());
        assertEquals("((a)%(b))", SQLServer.INSTANCE.sqlMod("a", "b"));
        assertEquals("NULLIF(1,1)", DB2.INSTANCE.sqlNullConstant());
        assertEquals(false, Oracle.INSTANCE.supportsAnsiJoinSyntax());
        assertEquals(true, MySQL.INSTANCE.needExplicitIndexOnForeignKey());
    }
}
