/*
 * Keeps a letter-learning game's data in one local SQLite database: text key/value settings, the
 * letter rows with hints and flags, option images tied to letters, nine award levels, and logs of
 * games and answered questions. SQLiteOpenHelper calls onCreate to build and seed every table for
 * a new file, onUpgrade to add and fill the hint column for version-1 files, and onOpen on every
 * open to turn on foreign keys. Each public method gets a database from the helper, runs its
 * queries or a transaction, and maps rows into model objects. Most flags are stored as the text
 * 'true' or 'false' and compared as strings. Some methods call others on the same helper, and
 * several of them close the database they used, so getOptions fetches a fresh handle before its
 * final query.
 */
package com.calnedex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.calnedex.R;
import com.calnedex.model.AnswerRecord;
import com.calnedex.model.AwardItem;
import com.calnedex.model.LetterItem;
import com.calnedex.model.LetterOption;
import com.calnedex.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A custom database class to create the tables for the game
 */

public class AlefDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Required variables
     */

    private final String logTag = AlefDatabaseHelper.class.getSimpleName();
    /**
     * Used by getLetters to read a string resource for letter 37; the same context also goes to
     * the superclass, which uses it to find the database file.
     */
    private Context context;

    /**
     * Names the file alef.db and declares schema version 2 with the default cursor factory. On
     * first access SQLiteOpenHelper compares this number with the version stored in the file: a
     * new file gets onCreate, and a lower stored version gets onUpgrade. Raising the number needs
     * a matching block in onUpgrade.
     */
    public AlefDatabaseHelper(Context context)
    {
        super(context, "alef.db",
                null, 2);
        this.context = context;
    }

    /**
     * Runs once, for a newly created file. All six tables are created before FillDefaultData runs,
     * so the seed inserts can rely on every table and column being there, including the hint
     * column that onUpgrade adds only to older files.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Settings form a key/value store: one row per key, with the value kept as text. Every
        // is... getter reads the first row for its key, and every set... method rewrites the value
        // through that key.
        db.execSQL(" CREATE TABLE al_settings(id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NULL ,value TEXT NULL ,createdDate TEXT NULL ,modifiedDate TEXT NULL )");
        // letterId is an INTEGER PRIMARY KEY, so it is the rowid alias and duplicate ids are
        // rejected. The flag columns are TEXT, and the code writes and compares the strings 'true'
        // and 'false'. letterUnicode holds HTML numeric character references as text, not the
        // characters themselves.
        db.execSQL(" CREATE TABLE al_letters(letterId INTEGER PRIMARY KEY  NULL ,letterUnicode TEXT NULL ,title TEXT NULL ,description TEXT NULL ,hint TEXT NULL ,isVowel TEXT DEFAULT false ,isSignMode TEXT DEFAULT false ,isActive TEXT DEFAULT false ,isUnLocked TEXT DEFAULT false ,createdDate TEXT NULL ,modifiedDate TEXT NULL )");
        // Each row ties one image name to one letter. A letter can own several rows and one image
        // can appear under several letters. letterId is TEXT here, but when it is compared with
        // the INTEGER al_letters.letterId, SQLite applies numeric affinity to it, so the join in
        // getRandomOption still matches.
        db.execSQL(" CREATE TABLE al_options(id INTEGER PRIMARY KEY AUTOINCREMENT, letterId TEXT NULL ,letterUnicode TEXT NULL ,letterImage TEXT NULL ,createdDate TEXT NULL ,modifiedDate TEXT NULL )");
        // gameId is UNIQUE, which lets it serve as the parent key for al_questions_log and makes a
        // second logGameStart with the same id fail. gameEndDate stays NULL until logGameEnd sets
        // it.
        db.execSQL(" CREATE TABLE al_game_log(id INTEGER PRIMARY KEY AUTOINCREMENT, gameId INTEGER UNIQUE,gameType TEXT DEFAULT game_type_test,gameMode TEXT DEFAULT game_mode_letters,gameStartDate TEXT NULL, gameEndDate TEXT NULL ) ");
        // Each answer row points at a game row. With foreign keys on (see onOpen), inserting a
        // question whose gameId has no al_game_log row fails, and deleting a game row deletes its
        // questions through ON DELETE CASCADE. attemptNum and isRight take their defaults when an
        // insert leaves them out.
        db.execSQL(" CREATE TABLE al_questions_log(id INTEGER PRIMARY KEY AUTOINCREMENT, gameId INTEGER,questionNum INTEGER,letterId INTEGER NULL,letterUnicode TEXT NULL ,letterImage TEXT NULL ,attemptNum INTEGER DEFAULT 1,isRight TEXT DEFAULT false, FOREIGN KEY (gameId) REFERENCES al_game_log(gameId) ON DELETE CASCADE)");
        // One row per award level, keyed by awardLevel. Both flags are text, and the award methods
        // compare them with 'true'.
        db.execSQL(" CREATE TABLE al_award(awardLevel INTEGER PRIMARY KEY,awardImage TEXT,isLevelAchieved TEXT DEFAULT false,isAwardSeen TEXT DEFAULT false)");
        // Seeding comes last because it inserts into four of the tables created just above.
        FillDefaultData(db);
    }

    /**
     * Called instead of onCreate when the file's stored version is lower than the one the
     * constructor passes. Each version step gets its own oldVersion check, so a file that is
     * several versions behind runs every block it has not yet seen, in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if(oldVersion < 2)
        {
            // Rows that already exist get NULL in the new column, so updateHints fills it straight
            // after. New installs already have the column from onCreate and never reach this.
            db.execSQL(" ALTER TABLE al_letters ADD COLUMN hint TEXT");
            updateHints(db);
            // Reset the sign mode of all letters
            db.beginTransaction();
            // The statement has no WHERE clause, so after the upgrade every letter has isSignMode
            // 'false'. This is the same all-rows-equal state that setSignMode keeps and isSignMode
            // relies on.
            db.execSQL("update al_letters set isSignMode ='false'");
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    /**
     * Inserts five settings, letters 1 to 37 and 39 to 42, option images for letters 1 to 32, and
     * award levels 1 to 9, each group as one multi-row INSERT. All of it runs inside a single
     * transaction. If any statement throws, the error is only logged and the transaction is never
     * marked successful, so the inserts are rolled back instead of being kept in part.
     */
    private void FillDefaultData(SQLiteDatabase db)
    {
        try
        {
            // Every createdDate and modifiedDate below comes from its own AppUtils.formatTimestamp
            // call, made while the SQL string is being built.
            db.beginTransaction();
            // SETTINGS
            String settingInsert = "INSERT INTO al_settings (key, value,createdDate,modifiedDate)"
                    + " VALUES ('isInAppPurchased', 'false', '"
                    + AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    // Seeded defaults are: not purchased, music on, shuffle off, gameTime '0'
                    // (which isGameTimeEnabled reads as disabled), and letter mode rather than
                    // image mode. The getters read only the first row for a key and return false
                    // when the key has no row.
                    db.execSQL(settingInsert);
                    settingInsert = "INSERT INTO al_settings (key, value,createdDate,modifiedDate)"
                            + " VALUES ('music', 'true', '"
                            + AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    db.execSQL(settingInsert);
                    settingInsert = "INSERT INTO al_settings (key, value,createdDate,modifiedDate)"
                            + " VALUES ('isShuffle', 'false', '"
                            + AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    db.execSQL(settingInsert);
                    settingInsert = "INSERT INTO al_settings (key, value,createdDate,modifiedDate)"
                            + " VALUES ('gameTime', '0', '"
                            + AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    db.execSQL(settingInsert);
                    settingInsert = "INSERT INTO al_settings (key, value,createdDate,modifiedDate)"
                            + " VALUES ('isGameModeImages', 'false', '"
                            + AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    db.execSQL(settingInsert);
                    // LETTERS
                    String letterInsert = "";
                    letterInsert += "INSERT INTO al_letters ";
                    // isSignMode is not in the column list, so every seeded letter gets that
                    // column's default. The list order is fixed: letterId, letterUnicode, title,
                    // description, hint, isVowel, isActive, isUnLocked, createdDate, modifiedDate.
                    letterInsert += "( letterId, letterUnicode, title, description, hint, isVowel, "
                            + "isActive, isUnLocked, createdDate, modifiedDate)";
                    letterInsert += " VALUES";
                    // Descriptions contain real newlines from the Java escapes plus <b> markup,
                    // and hints contain <u> markup; both are stored exactly as written for the
                    // code that displays them. Letter 1 starts with isVowel, isActive and
                    // isUnLocked all set to 'false'.
                    letterInsert += "('1','&#1488;','Alef'," +
                            "'Alef makes no sound or the sound\nof the attached vowel'," +
                            "'<u>A</u>irplane'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('2','&#64305;','Bet'," +
                            "'Bet makes a “b” sound\nlike in <b>B</b>utton'," +
                            "'<u>B</u>utton'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('3','&#1489;','Vet'," +
                            "'Vet makes a “v” sound\nlike in <b>V</b>acuum'," +
                            "'<u>V</u>acuum'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('4','&#1490;','Gimmel'," +
                            "'Gimmel makes a “g” sound\nlike in <b>G</b>oing'," +
                            "'<u>G</u>ap & <u>G</u>oing'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Letter 5 is one of exactly five rows (5, 8, 15, 18 and 29) seeded with
                    // isActive and isUnLocked set to 'true'. On a fresh database these are the
                    // only rows that getActiveLetters, the active counts and getUnlockedIdsExcept
                    // return, until setInAppPurchased or setLetterActive changes the flags.
                    letterInsert += "('5','&#1491;','Dalet'," +
                            "'Dalet makes a “d” sound\nlike in <b>D</b>rill'," +
                            "'<u>D</u>rill & <u>D</u>ent'," +
                            "'false', 'true', 'true', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('6','&#1492;','Hay'," +
                            "'Hay makes a “h” sound\nlike in <b>H</b>ouse'," +
                            "'<u>H</u>ouse & <u>H</u>alf'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('7','&#1493;','Vav'," +
                            "'Vav makes a “v” sound\nlike in <b>V</b>ase\n'," +
                            "'<u>V</u>ase & <u>V</u>iolin stick'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('8','&#1494;','Zayin'," +
                            "'Zayin makes a “z” sound\nlike in <b>Z</b>ig <b>Z</b>ag'," +
                            "'<u>Z</u>ig <u>Z</u>ag'," +
                            "'false', 'true', 'true', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('9','&#1495;','Chet'," +
                            "'Chet makes a “ch” sound\nlike in <b>Ch</b>uppa'," +
                            "'<u>Ch</u>upa'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('10','&#1496;','Tet'," +
                            "'Tet makes a “t” sound\nlike in <b>T</b>eapot'," +
                            "'<u>T</u>eapot & <u>T</u>ail'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('11','&#1497;','Yud'," +
                            "'Yud makes a “y” sound\nlike in <b>Y</b>o-yo'," +
                            "'<u>Y</u>o-<u>Y</u>o'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('12','&#64315;','Kaf'," +
                            "'Kaf makes a “k” sound\nlike in <b>C</b>atch'," +
                            "'<u>C</u>atch & <u>C</u>augh lolly'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('13','&#1499;','Chaf'," +
                            "'Chaf makes a “ch” sound\nlike in <b>Ch</b>allah'," +
                            "'<u>Ch</u>allah'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Final forms are separate rows with their own letterId and letterUnicode, so
                    // each can be activated and logged on its own, even where the hint text
                    // repeats the base letter's.
                    letterInsert += "('14','&#1498;','Final Chaf'," +
                            "'Final Chaf makes a “ch” sound\nlike in <b>Ch</b>allah'," +
                            "'<u>Ch</u>allah'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('15','&#1500;','Lamed'," +
                            "'Lamed makes a “l” sound\nlike in <b>L</b>ightning'," +
                            "'<u>L</u>ightning'," +
                            "'false', 'true', 'true', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('16','&#1502;','Mem'," +
                            "'Mem makes a “m” sound\nlike in <b>M</b>ountain'," +
                            "'<u>M</u>ountain'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('17','&#1501;','Final Mem'," +
                            "'Final Mem makes a “m” sound\nlike in <b>M</b>outh'," +
                            "'<u>M</u>outh'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('18','&#1504;','Nun'," +
                            "'Nun makes a “n” sound\nlike in <b>N</b>eck'," +
                            "'<u>N</u>eck'," +
                            "'false', 'true', 'true', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('19','&#1503;','Final Nun'," +
                            "'Final Nun makes a “n” sound\nlike in <b>N</b>ail'," +
                            "'<u>N</u>ail'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('20','&#1505;','Samech'," +
                            "'Samech makes a “s” sound\nlike in <b>S</b>lice'," +
                            "'<u>S</u>lice'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('21','&#1506;','Ayin'," +
                            "'Ayin makes no sound or\nthe sound of the attached vowel'," +
                            "'Aynayim (Eyes)'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('22','&#64324;','Pay'," +
                            "'Pay makes a “p” sound\nlike in <b>P</b>aint'," +
                            "'<u>P</u>aint on your face'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('23','&#1508;','Fay'," +
                            "'Fay makes a “f” sound\nlike in <b>F</b>ace'," +
                            "'<u>F</u>ace'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('24','&#1507;','Final Fay'," +
                            "'Final Fay makes a “f” sound\nlike in <b>F</b>lag'," +
                            "'<u>F</u>lag & <u>F</u>ace'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('25','&#1510;','Tzadik'," +
                            "'Tzadik makes a “tz” sound\nlike in <b>Tz</b>edokah'," +
                            "'<u>Tz</u>edokah'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('26','&#1509;','Final Tzadik'," +
                            "'Final Tzadik makes a “tz” sound\nlike in <b>Tz</b>edokah'," +
                            "'<u>Tz</u>edokah'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('27','&#1511;','Kuf'," +
                            "'Kuf makes a “k” sound\nlike in <b>C</b>ricket'," +
                            "'<u>C</u>ricket & <u>C</u>ane'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('28','&#1512;','Reish'," +
                            "'Reish makes a “r” sound\nlike in <b>R</b>ainbow'," +
                            "'<u>R</u>ainbow & <u>R</u>ound'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('29','&#64298;','Shin'," +
                            "'Shin makes a “sh” sound\nlike <b>S</b>he is right on time'," +
                            "'<u>Sh</u>e is right on time'," +
                            "'false', 'true', 'true', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('30','&#64299;','Sin'," +
                            "'Sin makes a “s” sound\nlike in the <b>S</b>un has left'," +
                            "'The <u>s</u>un has left'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('31','&#64330;','Tav'," +
                            "'Tav makes a “t” sound\nlike in <b>T</b>oe'," +
                            "'<u>T</u>oe'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Rows 31 and 32 share the title and texts but have different letterUnicode
                    // values; later in this method they are given the same four option images.
                    letterInsert += "('32','&#1514;','Tav'," +
                            "'Tav makes a “t” sound\nlike in <b>T</b>oe'," +
                            "'<u>T</u>oe'," +
                            "'false', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // From here on every row has isVowel 'true'. getLetters(true),
                    // getActiveConsonantCount and getRandomOption all leave these rows out, and no
                    // al_options rows are seeded for them.
                    letterInsert += "('33','&#1463;','Patach'," +
                            "'Patach makes a “uh” sound\nlike in <b>C</b>up'," +
                            "'Tongue depressor & C<u>u</u>p holder'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('34','&#1464;','Kamatz'," +
                            "'Kamatz makes a “uh” sound\nlike in <b>C</b>up'," +
                            "'Tongue depressor & C<u>u</u>p holder'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('35','&#1461;','Tzeirei'," +
                            "'Tzeirei makes a “ay” sound\nlike in Pl<b>ay</b>'," +
                            "'2 friends pl<u>ay</u>ing'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('36','&#1462;','Segol'," +
                            "'Segol makes a “eh” sound\nlike in T<b>e</b>ll'," +
                            "'T<u>e</u>ll'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Row 37 keeps a stored title, but getLetters shows a string resource name for
                    // it instead. The seeded ids skip 38 and go on at 39.
                    letterInsert += "('37','&#1456;','Sh’va'," +
                            "'Sh’va na emphasises a letter like the “m” in <b>ME</b>norah\n" +
                            "Sh’va nach is silent and only the letter is sounded'," +
                            "'Going/Loud'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // letterUnicode for this row holds three character references joined in one
                    // string, so whatever displays it gets a sequence rather than one reference.
                    letterInsert += "('39','&#64331;&#8203;&#1465;','Cholam'," +
                            "'Cholam makes a “oh” sound\nlike in <b>O</b>ver'," +
                            "'<u>O</u>ver'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('40','&#1460;','Cheereek'," +
                            "'Cheereek makes a “ee” sound\nlike in S<b>ee</b>d'," +
                            "'S<u>ee</u>d'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    letterInsert += "('41','&#64309;','Shoorook'," +
                            "'Shoorook makes\na “oo” sound like in <b>B</b>alloon'," +
                            "'Ball<u>oo</u>n'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // The final tuple ends with ';' instead of ',', which closes the single
                    // multi-row INSERT that all 41 letter tuples form.
                    letterInsert += "('42','&#1467;','Koobootz'," +
                            "'Koobootz makes\na “oo” sound like in <b>B</b>alloon'," +
                            "'Ball<u>oo</u>n'," +
                            "'true', 'false', 'false', '"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    // One statement inserts all 41 letter rows, so an error in any tuple stops
                    // every letter row from being inserted and sends control to the catch block.
                    db.execSQL(letterInsert);
                    // OPTIONS
                    String optionInsert = "";
                    optionInsert += "INSERT INTO al_options ";
                    // id is left out so AUTOINCREMENT assigns it. The letterUnicode written here
                    // repeats the letter row's value, because getRandomOption and getOptions
                    // return this copy and never read al_letters for it.
                    optionInsert += "( letterId, letterUnicode, letterImage, createdDate, modifiedDate)";
                    optionInsert += " VALUES";
                    // Letters 1, 21, 25 and 26 get a single image each, letters 10, 31 and 32 get
                    // four, and the rest get two or three. That makes 88 option rows in total.
                    optionInsert += "('1','&#1488;','ic_option_1'," +
                            "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('2','&#64305;','ic_option_2'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('2','&#64305;','ic_option_3'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('2','&#64305;','ic_option_4'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('3','&#1489;','ic_option_5'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('3','&#1489;','ic_option_6'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('3','&#1489;','ic_option_7'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('4','&#1490;','ic_option_8'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('4','&#1490;','ic_option_9'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('4','&#1490;','ic_option_10'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('5','&#1491;','ic_option_11'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('5','&#1491;','ic_option_12'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('5','&#1491;','ic_option_13'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('6','&#1492;','ic_option_14'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('6','&#1492;','ic_option_15'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('6','&#1492;','ic_option_16'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Image names are shared between letters: ic_option_5 to ic_option_7 belong to
                    // both letter 3 and letter 7. getOptions relies on such sharing in its
                    // COUNT(*) comparison to drop images that overlap the answer.
                    optionInsert += "('7','&#1493;','ic_option_5'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('7','&#1493;','ic_option_6'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('7','&#1493;','ic_option_7'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('8','&#1494;','ic_option_17'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('8','&#1494;','ic_option_18'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('8','&#1494;','ic_option_19'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('9','&#1495;','ic_option_20'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('9','&#1495;','ic_option_21'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('10','&#1496;','ic_option_22'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('10','&#1496;','ic_option_23'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('10','&#1496;','ic_option_24'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('10','&#1496;','ic_option_25'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('11','&#1497;','ic_option_26'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('11','&#1497;','ic_option_27'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('11','&#1497;','ic_option_28'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('12','&#64315;','ic_option_29'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('12','&#64315;','ic_option_30'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('12','&#64315;','ic_option_31'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('13','&#1499;','ic_option_20'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('13','&#1499;','ic_option_21'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('14','&#1498;','ic_option_20'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('14','&#1498;','ic_option_21'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('15','&#1500;','ic_option_32'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('15','&#1500;','ic_option_33'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('15','&#1500;','ic_option_34'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('16','&#1502;','ic_option_35'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('16','&#1502;','ic_option_36'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('16','&#1502;','ic_option_37'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('17','&#1501;','ic_option_35'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('17','&#1501;','ic_option_36'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('17','&#1501;','ic_option_37'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('18','&#1504;','ic_option_38'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('18','&#1504;','ic_option_39'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('18','&#1504;','ic_option_40'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('19','&#1503;','ic_option_38'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('19','&#1503;','ic_option_39'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('19','&#1503;','ic_option_40'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('20','&#1505;','ic_option_41'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('20','&#1505;','ic_option_42'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('20','&#1505;','ic_option_43'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    // Letter 21 reuses ic_option_1, which letter 1 also owns. When getOptions
                    // groups by image, that image forms one group with a count of 2.
                    optionInsert += "('21','&#1506;','ic_option_1'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('22','&#64324;','ic_option_44'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('22','&#64324;','ic_option_45'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('22','&#64324;','ic_option_46'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('23','&#1508;','ic_option_47'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('23','&#1508;','ic_option_48'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('23','&#1508;','ic_option_49'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('24','&#1507;','ic_option_47'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('24','&#1507;','ic_option_48'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('24','&#1507;','ic_option_49'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('25','&#1510;','ic_option_50'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('26','&#1509;','ic_option_50'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('27','&#1511;','ic_option_29'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('27','&#1511;','ic_option_30'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('27','&#1511;','ic_option_31'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('28','&#1512;','ic_option_51'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('28','&#1512;','ic_option_52'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('28','&#1512;','ic_option_53'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('29','&#64298;','ic_option_54'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('29','&#64298;','ic_option_55'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('29','&#64298;','ic_option_56'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('30','&#64299;','ic_option_41'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('30','&#64299;','ic_option_42'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('30','&#64299;','ic_option_43'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('31','&#64330;','ic_option_22'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('31','&#64330;','ic_option_23'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('31','&#64330;','ic_option_24'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('31','&#64330;','ic_option_25'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('32','&#1514;','ic_option_22'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('32','&#1514;','ic_option_23'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('32','&#1514;','ic_option_24'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"'),";
                    optionInsert += "('32','&#1514;','ic_option_25'," +  "'"+AppUtils.formatTimestamp()+"', '"+ AppUtils.formatTimestamp()+"');";
                    // All 88 option rows go in as one statement, with the same all-or-nothing
                    // effect as the letter insert.
                    db.execSQL(optionInsert);
                    // Awards
                    String awardInsert = "";
                    awardInsert += "INSERT INTO al_award ";
                    awardInsert += "( awardLevel, awardImage, isLevelAchieved, isAwardSeen)";
                    awardInsert += " VALUES";
                    // Nine levels, 1 to 9, all seeded unachieved and unseen. areAllAwardsSeen
                    // compares its count with the literal 9, so that check has to change if levels
                    // are added or removed here.
                    awardInsert += "('1','ic_award_1'," +  "'false', 'false'),";
                    awardInsert += "('2','ic_award_2'," +  "'false', 'false'),";
                    awardInsert += "('3','ic_award_3'," +  "'false', 'false'),";
                    awardInsert += "('4','ic_award_4'," +  "'false', 'false'),";
                    awardInsert += "('5','ic_award_5'," +  "'false', 'false'),";
                    awardInsert += "('6','ic_award_6'," +  "'false', 'false'),";
                    awardInsert += "('7','ic_award_7'," +  "'false', 'false'),";
                    awardInsert += "('8','ic_award_8'," +  "'false', 'false'),";
                    awardInsert += "('9','ic_award_9'," +  "'false', 'false');";
                    db.execSQL(awardInsert);
                    // Reached only when every insert succeeded. Marking the transaction lets
                    // endTransaction in the finally block commit instead of roll back.
                    db.setTransactionSuccessful();
            }
            catch(Exception e)
            {
                // The exception is logged and not rethrown, so onCreate carries on with
                // rolled-back, unseeded tables.
                Log.e(logTag, "Database error: "+ e.getMessage());
            }
            finally
            {
                // Runs on both paths, so the transaction begun at the top is always ended, whether
                // by commit or by rollback.
                db.endTransaction();
            }
    }

    /**
     * Writes the same hint text that FillDefaultData seeds, with one parameterised update per id
     * (1 to 37 and 39 to 42), all in one transaction. An id that has no row just updates nothing.
     * It is called only from onUpgrade, after the hint column exists.
     */
    private void updateHints(SQLiteDatabase db)
    {
        // Update new hints
        db.beginTransaction();
        // One ContentValues object is reused for every update; clearing it before each put leaves
        // only the hint key in it.
        ContentValues values = new ContentValues();
        values.put("hint", "<u>A</u>irplane");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(1)});
        values.clear();
        values.put("hint", "<u>B</u>utton");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(2)});
        values.clear();
        values.put("hint", "<u>V</u>acuum");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(3)});
        values.clear();
        values.put("hint", "<u>G</u>ap & <u>G</u>oing");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(4)});
        values.clear();
        values.put("hint", "<u>D</u>rill & <u>D</u>ent");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(5)});
        values.clear();
        values.put("hint", "<u>H</u>ouse & <u>H</u>alf");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(6)});
        values.clear();
        values.put("hint", "<u>V</u>ase & <u>V</u>iolin stick");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(7)});
        values.clear();
        values.put("hint", "<u>Z</u>ig <u>Z</u>ag");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(8)});
        values.clear();
        values.put("hint", "<u>Ch</u>upa");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(9)});
        values.clear();
        values.put("hint", "<u>T</u>eapot & <u>T</u>ail");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(10)});
        values.clear();
        values.put("hint", "<u>Y</u>o-<u>Y</u>o");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(11)});
        values.clear();
        values.put("hint", "<u>C</u>atch & <u>C</u>augh lolly");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(12)});
        values.clear();
        values.put("hint", "<u>Ch</u>allah");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(13)});
        values.clear();
        values.put("hint", "<u>Ch</u>allah");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(14)});
        values.clear();
        values.put("hint", "<u>L</u>ightning");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(15)});
        values.clear();
        values.put("hint", "<u>M</u>ountain");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(16)});
        values.clear();
        values.put("hint", "<u>M</u>outh");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(17)});
        values.clear();
        values.put("hint", "<u>N</u>eck");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(18)});
        values.clear();
        values.put("hint", "<u>N</u>ail");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(19)});
        values.clear();
        values.put("hint", "<u>S</u>lice");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(20)});
        values.clear();
        values.put("hint", "Aynayim (Eyes)");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(21)});
        values.clear();
        values.put("hint", "<u>P</u>aint on your face");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(22)});
        values.clear();
        values.put("hint", "<u>F</u>ace");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(23)});
        values.clear();
        values.put("hint", "<u>F</u>lag & <u>F</u>ace");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(24)});
        values.clear();
        values.put("hint", "<u>Tz</u>edokah");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(25)});
        values.clear();
        values.put("hint", "<u>Tz</u>edokah");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(26)});
        values.clear();
        values.put("hint", "<u>C</u>ricket & <u>C</u>ane");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(27)});
        values.clear();
        values.put("hint", "<u>R</u>ainbow & <u>R</u>ound");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(28)});
        values.clear();
        values.put("hint", "<u>Sh</u>e is right on time");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(29)});
        values.clear();
        values.put("hint", "The <u>s</u>un has left");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(30)});
        values.clear();
        values.put("hint", "<u>T</u>oe");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(31)});
        values.clear();
        values.put("hint", "<u>T</u>oe");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(32)});
        values.clear();
        values.put("hint", "Tongue depressor & C<u>u</u>p holder");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(33)});
        values.clear();
        values.put("hint", "Tongue depressor & C<u>u</u>p holder");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(34)});
        values.clear();
        values.put("hint", "2 friends pl<u>ay</u>ing");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(35)});
        values.clear();
        values.put("hint", "T<u>e</u>ll");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(36)});
        values.clear();
        values.put("hint", "Going/Loud");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(37)});
        values.clear();
        values.put("hint", "<u>O</u>ver");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(39)});
        values.clear();
        values.put("hint", "S<u>ee</u>d");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(40)});
        values.clear();
        values.put("hint", "Ball<u>oo</u>n");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(41)});
        values.clear();
        values.put("hint", "Ball<u>oo</u>n");
        db.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(42)});
        // Marks the batch successful so that endTransaction commits all the hint updates together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    // check if in app was purchased
    public boolean isInAppPurchased()
    {
        // Returns false when the key has no row; otherwise it is true only for the exact text
        // 'true'.
        boolean isInAppPurchased = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  value FROM al_settings WHERE key = 'isInAppPurchased'";

        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            String strValue = c.getString(c
                    .getColumnIndex("value"));
            isInAppPurchased = strValue.equals("true");
        }
        c.close();
        // Closes the database after reading. getOptions calls this method and then gets a new
        // handle through getReadableDatabase before running its own query.
        db.close();
        return isInAppPurchased;
    }

    // mark the in app purchase as done and unlock all letters
    public void setInAppPurchased()
    {
        // Runs three updates in one transaction: the purchase setting becomes 'true', and every
        // letter row becomes unlocked and active. After that, getOptions takes its purchased
        // branch and getActiveLetterCount counts every letter row. If any update throws, the error
        // is logged and all three are rolled back together.
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            Log.d(logTag, "changeState");
            db.beginTransaction();

            db.execSQL("update al_settings set value ='true' where key='isInAppPurchased'");

            // There is no WHERE clause, so vowels are unlocked too, and getUnlockedIdsExcept then
            // lists every letter except the answer.
            db.execSQL("update al_letters set isUnLocked ='true'");

            // Any letter turned off earlier through setLetterActive becomes active again.
            db.execSQL("update al_letters set isActive ='true'");

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    // check if Music is On

    public boolean isMusicOn()
    {
        // Any exception while opening the database or reading the row is caught and reported as
        // false. A missing row also gives false.
        boolean isMusicOn = false;
        try
        {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT  value FROM al_settings WHERE key = 'music'";

            Log.e(logTag, query);
            Cursor c = db.rawQuery(query, null);
            if (c != null && c.getCount() > 0)
            {
                c.moveToFirst();
                String strValue = c.getString(c
                        .getColumnIndex("value"));
                isMusicOn = strValue.equals("true");
            }
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            isMusicOn = false;
        }
        return isMusicOn;
    }

    public void setMusicOn(boolean isMusicOn)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            Log.d(logTag, "changeState");
            db.beginTransaction();

            // String.valueOf gives 'true' or 'false', the exact strings isMusicOn compares
            // against. On failure the error is logged and the transaction rolls back, keeping the
            // old value.
            db.execSQL("update al_settings set value ='"
                    + String.valueOf(isMusicOn) + "' where key='music'");

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    // check if game is in image mode
    public boolean isGameModeImages()
    {
        // Returns false when the key has no row. It does not close the database, which matters
        // because logGameStart calls it after already taking a writable handle from the same
        // helper.
        boolean isGameModeImages = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  value FROM al_settings WHERE key = 'isGameModeImages'";
        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            String strValue = c.getString(c
                    .getColumnIndex("value"));
            isGameModeImages = strValue.equals("true");
        }
        if (c != null)
        {
            c.close();
        }
        return isGameModeImages;
    }

    public void setGameModeImages(boolean isGameModeImages)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            Log.d(logTag, "changeState");
            db.beginTransaction();

            // Stores 'true' or 'false'. logGameStart reads this value when a game starts, so a
            // change here affects only games logged afterwards.
            db.execSQL("update al_settings set value ='"
                    + String.valueOf(isGameModeImages) + "' where key='isGameModeImages'");

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }

    }

    // check if game includes time challenge

    public boolean isGameTimeEnabled()
    {
        // The value is read as an integer, and any nonzero number counts as enabled. The seeded
        // '0' gives false, and after setGameTimeEnabled(true) the stored '60000' gives true.
        boolean isEnabled = false;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  value FROM al_settings WHERE key = 'gameTime'";
        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            int value = c.getInt(c
                    .getColumnIndex("value"));
            isEnabled = value != 0;
        }
        if (c != null)
        {
            c.close();
        }
        return isEnabled;
    }

    // enable or disable the timed game

    public void setGameTimeEnabled(boolean isEnabled)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.beginTransaction();

            // This setting is stored as a number, not as 'true' or 'false', so it has to be read
            // with isGameTimeEnabled's integer check. Enabling always writes 60000, replacing any
            // other stored value.
            if (isEnabled)
            {
                db.execSQL("update al_settings set value ='60000' where key='gameTime'");
            }
            else
            {
                db.execSQL("update al_settings set value ='0' where key='gameTime'");
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    public boolean isShuffle()
    {
        // Returns false when the key has no row. getActiveLetters calls this while holding its own
        // handle, and this method leaves the database open so that handle stays usable.
        boolean isShuffle = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  value FROM al_settings WHERE key = 'isShuffle'";
        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            String strValue = c.getString(c
                    .getColumnIndex("value"));
            isShuffle = strValue.equals("true");
        }
        c.close();
        return isShuffle;
    }

    public void setShuffle(boolean isShuffle)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.beginTransaction();
            // Boolean.toString already yields lowercase 'true' or 'false'; lowercasing keeps the
            // stored text matching the exact comparison in isShuffle.
            db.execSQL("update al_settings set value ='"
                    + Boolean.toString(isShuffle).toLowerCase()
                    + "' where key='isShuffle'");
            db.setTransactionSuccessful();
            Log.d(logTag, "changeState");

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }

    }

    /**
     * Builds a LetterItem for each letter row, or only for rows with isVowel 'false' when
     * isOnlyConsonants is set. No ORDER BY is given. Flags go through Boolean.parseBoolean, so any
     * text other than 'true' (case ignored) becomes false. Unlike getActiveLetters, hint and sign
     * mode are not copied. The list is empty, not null, when nothing matches.
     */
    public ArrayList<LetterItem> getLetters(boolean isOnlyConsonants)
    {
        ArrayList<LetterItem> letters = new ArrayList<LetterItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        query += "SELECT *  FROM al_letters";
        if (isOnlyConsonants)
        {
            query += " WHERE isVowel = 'false'";
        }

        Cursor c = db.rawQuery(query, null);
        if (c != null)
        {
            if (c.getCount() > 0)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        LetterItem letterItem = new LetterItem();
                        // The id is read before anything is copied so that the checks for 38 and
                        // 37 can decide how to handle the row.
                        int id = c.getInt(c.getColumnIndex("letterId"));
                        // Letter 38 is never listed
                        if (id != 38)
                        {
                            letterItem.setId(c.getInt(c
                                    .getColumnIndex("letterId")));
                            letterItem.setHtml(c.getString(c
                                    .getColumnIndex("letterUnicode")));
                            // Letter 37 takes its name from the resources
                            if(id == 37)
                            {
                                // The name comes from R.string.shiva through the stored context,
                                // not from the title column.
                                letterItem.setName(context.getString(R.string.shiva));
                            }
                            else
                            {
                                letterItem.setName(c.getString(c
                                        .getColumnIndex("title")));
                            }
                            // isActive maps to the item's active flag and isUnLocked to its
                            // enabled flag.
                            letterItem.setActive(Boolean.parseBoolean(c
                                    .getString(c
                                            .getColumnIndex("isActive"))));
                            letterItem
                                    .setEnabled(Boolean.parseBoolean(c.getString(c
                                            .getColumnIndex("isUnLocked"))));
                            letterItem
                                    .setVowel(Boolean.parseBoolean(c.getString(c
                                            .getColumnIndex("isVowel"))));
                            letters.add(letterItem);
                        }
                    }
                    while (c.moveToNext());
                }
            }
            c.close();
        }
        return letters;
    }

    // Get the number of active letters
    public int getActiveLetterCount()
    {
        // The 5 is returned only when the cursor is null or empty; otherwise the COUNT row
        // supplies the value. On the seed data the count is also 5, and after setInAppPurchased it
        // equals the number of letter rows. The method closes the database before returning.
        int nLetterCount = 5;
        SQLiteDatabase db = this.getReadableDatabase();
        // The WHERE clause already keeps only 'true' rows, so Count(isActive) equals the number of
        // active letters, and its alias Count is the column read below.
        String query = "SELECT  Count( isActive) as Count FROM al_letters WHERE isActive = 'true'";

        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            nLetterCount = c.getInt(c
                    .getColumnIndex("Count"));
        }
        if (c != null)
        {
            c.close();
        }
        db.close();
        return nLetterCount;
    }

    /**
     * Writes 'true' or 'false' into isActive for the given letterId, leaving isUnLocked as it is.
     * It returns how many rows that update changed, which is 0 when no row has the id. For Id 37
     * the result counts only the row for 37, not the extra update for 38.
     */
    public int setLetterActive(boolean isActive, int Id)
    {
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("isActive",
                Boolean.toString(isActive).toLowerCase());

        if(Id == 37)
        {
            // Letter 37 is paired with letter 38, so both get the same state
            database.update("al_letters", values, "letterId = ?",
                    new String[] { String.valueOf(38)});
        }

        return database.update("al_letters", values, "letterId = ?",
                new String[] { String.valueOf(Id)});

    }

    /**
     * Returns every active letter with its hint, and with isSignMode as the item's revealed flag.
     * The 37 and 38 special cases from getLetters are not applied here. When the shuffle setting
     * is on the order is random; otherwise it is by descending id, which on the seed data gives
     * 29, 18, 15, 8, 5.
     */
    public ArrayList<LetterItem> getActiveLetters()
    {
        ArrayList<LetterItem> letters = new ArrayList<LetterItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        query += "SELECT *  FROM al_letters";
        query += " WHERE isActive = 'true'";
        // isShuffle runs its own query on the same helper before this cursor is opened.
        if (isShuffle())
        {
            query += " order by random() ";
        }
        else
        {
            query += " order by letterId desc ";
        }

        Cursor c = db.rawQuery(query, null);
        if (c != null)
        {
            if (c.getCount() > 0)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        LetterItem letterItem = new LetterItem();
                        letterItem.setId(c.getInt(c
                                .getColumnIndex("letterId")));
                        letterItem.setHtml(c.getString(c
                                .getColumnIndex("letterUnicode")));
                        letterItem.setActive(Boolean.parseBoolean(c
                                .getString(c
                                        .getColumnIndex("isActive"))));
                        // isSignMode is exposed on the item as its revealed flag.
                        letterItem.setRevealed(Boolean.parseBoolean(c
                                .getString(c
                                        .getColumnIndex("isSignMode"))));
                        letterItem
                                .setEnabled(Boolean.parseBoolean(c.getString(c
                                        .getColumnIndex("isUnLocked"))));
                        letterItem
                                .setVowel(Boolean.parseBoolean(c.getString(c
                                        .getColumnIndex("isVowel"))));
                        letterItem.setName((c.getString(c
                                .getColumnIndex("title"))));
                        letterItem.setHint((c.getString(c
                                .getColumnIndex("hint"))));
                        letters.add(letterItem);
                    }
                    while (c.moveToNext());
                }
            }
            c.close();
        }
        return letters;
    }

    /**
     * grabs a specific letter
     *
     * @return the letter with the given id, or an empty letter if none is found
     */
    public LetterItem getLetter(int letterId)
    {
        LetterItem letterItem = new LetterItem();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        query += "SELECT  * FROM al_letters";
        // The id is put in quotes as text, but comparing it with the INTEGER primary key applies
        // numeric affinity, so '5' still matches row 5.
        query += " WHERE letterId = '"
                + letterId + "'";

        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            letterItem.setId(c.getInt(c
                    .getColumnIndex("letterId")));
            letterItem.setHtml(c.getString(c
                    .getColumnIndex("letterUnicode")));
            letterItem.setName(c.getString(c
                    .getColumnIndex("title")));
            // The description column becomes the item's result text; no other method here reads
            // description.
            letterItem.setResultText(c.getString(c
                    .getColumnIndex("description")));
            letterItem.setHint(c.getString(c
                    .getColumnIndex("hint")));
            letterItem.setActive(Boolean.parseBoolean(c.getString(c
                    .getColumnIndex("isActive"))));
            letterItem.setEnabled(Boolean.parseBoolean(c.getString(c
                    .getColumnIndex("isUnLocked"))));
            letterItem.setVowel(Boolean.parseBoolean(c.getString(c
                    .getColumnIndex("isVowel"))));
            letterItem.setRevealed(Boolean.parseBoolean(c.getString(c
                    .getColumnIndex("isSignMode"))));
        }
        // When no row matches, the item keeps the values set by LetterItem's constructor. The
        // cursor and database are closed on both paths.
        c.close();
        db.close();
        return letterItem;
    }

    public boolean isSignMode()
    {
        boolean isSignMode = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        // Only the first active row is read. That is enough because setSignMode and onUpgrade
        // always write the same value to every letter row. If no letter is active, the method
        // returns false.
        query += "SELECT  isSignMode FROM al_letters WHERE isActive = 'true' Limit 0,1";

        Log.e(logTag, query);
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            isSignMode = Boolean.parseBoolean(c.getString(c
                    .getColumnIndex("isSignMode")));
        }
        c.close();
        db.close();
        return isSignMode;
    }

    public void setSignMode(boolean isSignMode)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            Log.d(logTag, "changeState");
            db.beginTransaction();

            // Joining a boolean into the string gives 'true' or 'false'. With no WHERE clause,
            // every letter, active or not, gets the same value, which is what lets isSignMode read
            // a single row.
            db.execSQL("update al_letters set isSignMode ='" + isSignMode
                    + "'");

            db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Get the number of active consonants
    public int getActiveConsonantCount()
    {
        // Works like getActiveLetterCount but counts only rows with isVowel 'false'; the 5 is
        // returned only when the cursor is null or empty. All five letters seeded as active are
        // consonants, so both counts start at 5.
        int nLetterCount = 5;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT  Count( isActive) as Count FROM al_letters"
                + " WHERE isActive = 'true' AND isVowel = 'false';";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            nLetterCount = c.getInt(c.getColumnIndex("Count"));
        }
        if (c != null)
        {
            c.close();
        }
        db.close();
        return nLetterCount;
    }

    /**
     * Picks one random option image belonging to an active consonant whose letterId is not in
     * optionsList, and parses letterId from text because al_options stores it as TEXT. If each
     * pick's letterId is added to the list before the next call, repeated calls give options from
     * different letters. Returns null when no row qualifies, for example when every active
     * consonant is already in the list.
     */
    public LetterOption getRandomOption(List<Integer> optionsList)
    {
        LetterOption option = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String query;
        // TextUtils.join turns a list such as [5, 8] into '5, 8', so the filter reads O.letterId
        // NOT IN (5, 8). ORDER BY RANDOM() with LIMIT 1 has SQLite choose the single row.
        query = "SELECT O.letterId, "
                + "O.letterUnicode, "
                + "O.letterImage "
                + "FROM al_options O "
                // Join in active letters match by letterId table
                + "JOIN al_letters L "
                + "ON O.letterId = L.letterId "
                + "WHERE "
                + "L.isActive = 'true' AND "
                + "L.isVowel = 'false' AND "
                // Ensure we don't pick one we have already selected
                + "O.letterId NOT IN ("+ TextUtils.join(", ", optionsList) + ") "
                + "ORDER BY RANDOM() "
                + "LIMIT 1;";

        // Open SQLite Cursor to the options table
        Cursor c = db.rawQuery(query, null);

        // Check c is not null or won't move
        if (c != null && c.getCount() > 0)
        {
            // Move to the first and only item the cursor should return
            c.moveToFirst();
            // Grab a random answer letter
            option = new LetterOption(
                    Integer.parseInt(c.getString(c.getColumnIndex("letterId"))),
                    c.getString(c.getColumnIndex("letterUnicode")),
                    c.getString(c.getColumnIndex("letterImage")));
        }

        // close cursor
        if(c != null)
        {
            c.close();
        }
        // return option
        return option;
    }

    // get random options for a question
    public List<LetterOption> getOptions(int answerLetterId, String answerImage, boolean includeLetterId)
    {
        // Returns three shuffled distractor options for an answer given by answerLetterId and
        // answerImage. If the purchase flag is set, it intersects two grouped selects over all
        // options; otherwise it uses only options of unlocked letters other than the answer.
        // includeLetterId makes it group by letter; when false, the purchased branch groups by
        // image and the other branch returns every option row. The query must yield at least three
        // rows for the final subList.
        String query;
        SQLiteDatabase db = this.getReadableDatabase();
        // result buffer
        List<LetterOption> letterOptions = new ArrayList<>();

        // isInAppPurchased closes the database opened just above, which is why the handle is
        // closed and fetched again before the cursor is opened.
        if (isInAppPurchased())
        {
            // Create sub query to grab the option set
            query = "SELECT letterId, letterUnicode, letterImage, COUNT(*) "
                    + "FROM al_options WHERE ";

            // Group by letterId, or by image when the letterId is not wanted
            if (includeLetterId)
            {
                // Grouping by letterId gives one row per other letter, with COUNT(*) equal to how
                // many option rows it has. The columns that are not grouped take their values from
                // one of that letter's rows.
                query += "letterId != " + String.valueOf(answerLetterId);
                query += " GROUP BY letterId";
            }
            else
            {
                // Here the answer's image is left out, and each remaining image gives one row with
                // its count of option rows across all letters.
                query += "letterImage != '" + answerImage + "'";
                query += " GROUP BY letterImage";
            }

            // Now that we have an option set, create intersect query
            query += " INTERSECT ";
            // The second select drops rows that match the answer's letter or its image, using the
            // same grouping. INTERSECT keeps only rows identical in all four columns, COUNT(*)
            // included, so any group that lost rows here disappears. Example, includeLetterId
            // false with answer letter 3 and image ic_option_5: ic_option_6 counts 2 first
            // (letters 3 and 7) but 1 here, so it is dropped, while ic_option_1 counts 2 in both
            // and can stay.
            query += "SELECT letterId, letterUnicode, letterImage, COUNT(*) "
                    + "FROM al_options WHERE letterId != "
                    + String.valueOf(answerLetterId) + " AND letterImage != '" + answerImage
                    + "'";

            // Example with includeLetterId true, answer letter 7 and image ic_option_5: letter 3
            // counts 3 in the first select but 2 here, because its ic_option_5 row is excluded.
            // Letter 3 therefore drops out, so no letter that shares the answer's image is
            // offered.
            if (includeLetterId)
            {
                query += " GROUP BY letterId";
            }
            else
            {
                query += " GROUP BY letterImage";
            }
            query += ";";
        }
        else
        {
            // getUnlockedIdsExcept closes the database, so the handle is fetched again. On the
            // seed data with answer 8, the IN list is '5, 15, 18, 29'.
            String lettersString = getUnlockedIdsExcept(answerLetterId);
            db.close();
            db = this.getReadableDatabase();
            // With answer 8 on the seed data, includeLetterId true gives one row each for letters
            // 5, 15, 18 and 29, and false gives all twelve of their option rows. These rows have
            // no COUNT column.
            query = "SELECT letterId, letterUnicode, letterImage "
                    + "FROM al_options WHERE letterId IN (" + lettersString + ")";
            if (includeLetterId)
            {
                query += " GROUP BY letterId";
            }
            query += ";";
        }
        // The handle is closed and fetched once more so the query always runs on an open database,
        // whichever branch was taken.
        db.close();
        db = this.getReadableDatabase();
        // now execute the query to grab our data
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                do
                {
                      // letterId is parsed from its text form because al_options stores it as
                      // TEXT. The COUNT(*) column of the purchased query is not read.
                      letterOptions.add(new LetterOption(Integer.parseInt(c.getString(c
                              .getColumnIndex("letterId"))), c.getString(c
                              .getColumnIndex("letterUnicode")), c.getString(c
                              .getColumnIndex("letterImage"))));
                }
                while (c.moveToNext());
            }
        }
        if (c != null)
        {
            c.close();
        }

        // Shuffling the whole candidate list before cutting it makes the three picks random among
        // all rows. subList needs at least three rows and throws IndexOutOfBoundsException with
        // fewer. The returned list is a view backed by the shuffled ArrayList.
        Collections.shuffle(letterOptions);
        return letterOptions.subList(0, 3);
    }

    /**
     * Returns the ids of all unlocked letters except exceptThisId, joined with ', ' for use in an
     * SQL IN list. On the seed data with 8 this gives '5, 15, 18, 29', and it gives an empty
     * string when no letter qualifies. The database is closed before returning.
     */
    public String getUnlockedIdsExcept(int exceptThisId)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        List<Integer> lettersId = new ArrayList<>();
        // The query selects every column, but only letterId is read from the rows.
        String query = "SELECT * FROM al_letters"
                + " WHERE isUnLocked = 'true'"
                + " AND letterId != "+ String.valueOf(exceptThisId);

        Cursor c = db.rawQuery(query, null);

        if (c != null && c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                do
                {
                    lettersId.add(c.getInt(c.getColumnIndex("letterId")));
                }
                while (c.moveToNext());
            }
        }
        String strString = TextUtils.join(", ", lettersId);

        if (c != null)
        {
            c.close();
        }
        db.close();
        return strString;
    }

    /**
     * Returns every award row as an AwardItem, turning both text flags into booleans by exact
     * comparison with 'true'. The list is empty when the table has no rows. No ORDER BY is given.
     */
    public List<AwardItem> getAwards()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String query;
        List<AwardItem> awards = new ArrayList<>();
        query = "SELECT * FROM al_award";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                do
                {
                    // create award item and add it to the collection
                    AwardItem award = new AwardItem(c.getInt(c.getColumnIndex("awardLevel")),
                            c.getString(c.getColumnIndex("awardImage")),
                            c.getString(c.getColumnIndex("isLevelAchieved")).equals("true"),
                            c.getString(c.getColumnIndex("isAwardSeen")).equals("true"));
                    awards.add(award);
                }
                while (c.moveToNext());
            }
        }
        if (c != null)
        {
            c.close();
        }
        // return awards
        return awards;
    }

    //return the number of awards achieved,
    public int getAchievedAwardCount()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        // default return value
        int achieved = 0;
        // COUNT(*) without GROUP BY always returns exactly one row. Its column has no alias, so it
        // is read by index 0. The result runs from 0 up to the nine seeded levels.
        query = "SELECT COUNT(*) FROM al_award WHERE isLevelAchieved = 'true'";
        // count the achieved awards
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                achieved = c.getInt(0);
            }
        }
        // close cursor if its not null
        if (c != null)
        {
            c.close();
        }
        // return value
        return achieved;
    }

    // Set the award as achieved
    public void setAwardAchieved(int awardLevel)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.beginTransaction();

            // The level is put in quotes as text; the INTEGER primary key's affinity makes '3'
            // match level 3. A level with no row changes nothing and raises no error. Calling this
            // again for the same level leaves it 'true'.
            db.execSQL("update al_award set isLevelAchieved = 'true' " +
                            "where awardLevel ='" + awardLevel + "'");

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    public boolean isAwardSeen(int level)
    {
        // default return value
        boolean isAwardSeen = false;

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "";
        // Reads the whole row for the level. A level with no row, like an unseen one, gives false.
        query += "SELECT * FROM al_award WHERE awardLevel = '" + level + "'";
        // Grab the achievement status
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            if(c.moveToFirst())
            {
                isAwardSeen =
                        c.getString(c.getColumnIndex("isAwardSeen")).equals("true");
            }
        }
        if (c != null)
        {
            c.close();
        }
        // return value
        return isAwardSeen;
    }

    public boolean areAllAwardsSeen()
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        boolean seenAll = false;
        query = "SELECT COUNT(*) FROM al_award WHERE isAwardSeen = 'true'";
        Cursor c = db.rawQuery(query, null);
        if (c != null && c.getCount() > 0)
        {
            if (c.moveToFirst())
            {
                int seen = c.getInt(0);
                // 9 is the number of levels FillDefaultData inserts, so this is true only once
                // every seeded level has been marked seen.
                if(seen == 9)
                {
                    seenAll = true;
                }
            }
        }
        // close cursor if its not null
        if (c != null)
        {
            c.close();
        }
        // return value
        return seenAll;
    }

    // Set the award is seen
    public void setAwardSeen(int awardLevel)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.beginTransaction();

            // Like setAwardAchieved, but sets the seen flag. It does not check whether the level
            // has been achieved.
            db.execSQL("update al_award set isAwardSeen = 'true' " +
                    "where awardLevel ='" + awardLevel + "'");

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Clears both flags on every award level in one transaction, so either all levels become
     * unachieved and unseen together or, on error, neither update is kept.
     */
    public void resetAwards()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.beginTransaction();

            db.execSQL("update al_award set isAwardSeen = 'false'");

            db.execSQL("update al_award set isLevelAchieved = 'false'");

            db.setTransactionSuccessful();

        }
        catch (Exception e)
        {
            Log.e(logTag, "Database error: " + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Logs are for use in the game code
     */

    public void logGameStart(int gameId)
    {
        // Inserts a game row with the given id, the current mode and a start timestamp; gameType
        // takes its column default and gameEndDate stays NULL. It has to run before logQuestion
        // for the same gameId, because the foreign key rejects question rows without a game row.
        // Reusing a gameId fails the UNIQUE constraint, and execSQL throws an SQLException.
        SQLiteDatabase database = this.getWritableDatabase();
        // isGameModeImages is called while the statement is built, so the row records the mode at
        // the moment the game starts.
        database.execSQL("INSERT INTO al_game_log (gameId, gameMode, gameStartDate)"
                + " VALUES ('" + gameId + "', '"
                + (isGameModeImages() ? "game_mode_images" : "game_mode_letters") + "', " +
                "'" + AppUtils.formatTimestamp() + "'"+");");
    }

    // Finish a new game log
    public void logGameEnd(int gameId)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("gameEndDate", AppUtils.formatTimestamp());
        // Sets gameEndDate on the row for that gameId. If no game row exists, the update changes
        // zero rows and nothing is reported.
        database.update("al_game_log", values, "gameId = ?",
                new String[] { String.valueOf(gameId)});
    }

    // Add a new log question
    public void logQuestion(AnswerRecord answerRecord)
    {
        SQLiteDatabase database = this.getWritableDatabase();
        // Inserts one answer row. attemptNum takes its default of 1 and letterImage stays NULL.
        // isRight() is written in its string form, and getQuestionLogs treats only 'true' as
        // right. A gameId with no al_game_log row makes the insert throw once onOpen has enabled
        // foreign keys.
        database.execSQL("INSERT INTO al_questions_log (gameId, questionNum, letterId, letterUnicode, isRight)"
                + " VALUES ('" + answerRecord.getGameId() + "', '"+ answerRecord.getQuestionNum() + "', "
                + "'" + answerRecord.getLetterId() +"','"
                + answerRecord.getLetterUnicode() + "','"
                + answerRecord.isRight() + "');");

    }

    public List<AnswerRecord> getQuestionLogs(int gameId)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        String query;
        List<AnswerRecord> logEntries = new ArrayList<>() ;
        // Fetches this game's answers sorted by questionNum. Each AnswerRecord is rebuilt with the
        // gameId passed in, and attemptNum and letterImage are not read.
        query = "SELECT questionNum, letterId, letterUnicode, isRight"
                + " FROM al_questions_log"
                + " WHERE gameId"
                + " = '" + String.valueOf(gameId) + "' ORDER BY questionNum;";

        // Execute query
        Cursor c = db.rawQuery(query, null);
        // The do/while starts only after moveToFirst on a non-empty cursor, so the first row is
        // included, and a game with no answers returns an empty list.
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst();
            do
            {
                logEntries.add(new AnswerRecord(gameId, c.getInt(c.getColumnIndex("questionNum")),
                        c.getInt(c.getColumnIndex("letterId")),
                        c.getString(c.getColumnIndex("letterUnicode")),
                        c.getString(c.getColumnIndex("isRight")).equals("true")));
            }
            while (c.moveToNext());
        }
        // to prevent memory leak close the cursor
        if (c != null)
        {
            c.close();
        }
        // return the result
        return logEntries;
    }
}
