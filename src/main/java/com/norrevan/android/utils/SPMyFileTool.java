/*
 * Keeps a small key=value cache in one file under the app's files directory. The whole file body
 * is Base64n-encoded text of entries joined by '#'. The numeric cacheValue maps an id to a decoded
 * key name and passes it to the string cacheValue. That method reads and decodes the whole file,
 * replaces or appends one entry, then re-encodes the result and rewrites the file. Any call given
 * a non-null Context stores it in the static ctx, so later calls without a context use that one.
 * clearCacheData deletes the file, and the next write creates it again.
 */
package com.norrevan.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;

/**
 * 配置文件工具类
 * <p>
 * 1.缓存数据以Base64n编码后写入文件 <br>
 * 2.cache 行的数据格式：例如：key1=value1#key2=value2 <br>
 * 3.此类的数据访问接口是通用工具类，和业务无关的访问路径统一从此类读取/设置 <br>
 */
public class SPMyFileTool
{

    /**
     * This holds the last non-null Context passed to any method. cacheValue(int, String) does
     * nothing until it has been set.
     */
    private static Context ctx = null;
    // Base64n编码的key
    private static String key_1 = "c2VyaWFsX251bWJlcg==";
    private static String key_2 = "a2V5X251bQ==";
    private static String key_3 = "ZG9tYWlu";
    private static String key_4 = "bGFzdF9kb21haW4=";
    private static String key_5 = "aW5zdGFsbF90aW1l";
    private static String key_6 = "YXBwbmFtZQ==";
    /**
     * key_7 holds the same text as key_1, so ids 1 and 7 write the same entry.
     */
    private static String key_7 = "c2VyaWFsX251bWJlcg==";
    private static String key_8 = "cGFja2FnZQ==";
    /**
     * These are the public ids for cacheValue. Ids 1 to 8 map to the key_N fields in its switch.
     * Any other id, such as key20, falls to the default case and uses its decimal text ("20") as
     * the key.
     */
    public static int key1 = 1;
    public static int key2 = 2;
    public static int key3 = 3;
    public static int key4 = 4;
    public static int key5 = 5;
    public static int key6 = 6;
    public static int key7 = 7;
    public static int key8 = 8;
    public static int key20 = 20;

    public static BufferedReader bufread;
    private static String key_20 = "c3AudHh0";

    /**
     * Returns null when no path can be built, "" when the file is missing, and otherwise every
     * line trimmed and joined with no separator.
     */
    private static String readTxtFile(Context ctx)
    {
        if (ctx != null)
        {
            SPMyFileTool.ctx = ctx;
        }
        String result = null;
        String filename = getCacheTxtPath(ctx);
        if (filename == null)
        {
            return result;
        }
        result = "";
        try
        {
            FileReader fileread = new FileReader(filename);
            bufread = new BufferedReader(fileread);
            try
            {
                String read;
                while ((read = bufread.readLine()) != null)
                {
                    // Trimming drops line breaks, so a file split over several lines is read back
                    // as one string.
                    result = result + read.trim();// 消除空格
                }
                bufread.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static void writeTxtFile(Context ctx, String newStr) throws IOException
    {
        String content = newStr;
        String filename = getCacheTxtPath(ctx);
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(filename, "rw");
            // 清空旧内容，避免残留
            raf.setLength(0);
            // writeBytes keeps only the low eight bits of each char, so only single-byte text
            // survives. cacheValue passes the Base64n-encoded form.
            raf.writeBytes(content);
        }
        catch (IOException e)
        {

            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (raf != null)
                {
                    raf.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    public static void creatTxtFile(String path) throws IOException
    {
        File filePath = new File(path);
        if (!filePath.exists())
        {
            // Parent directories are made by getCacheTxtPath, which runs before this in
            // cacheValue.
            filePath.createNewFile();
        }
    }

    public static void main(String[] args) throws IOException
    {
        String decodeTxt = Base64n
                .decode("sp.txt");
        System.out.println(decodeTxt);
    }

    /**
     *
     * 根据key选择缓存更新数据
     *
     * @param key
     * @param value
     */
    public static void cacheValue(Context ctx, int key, String value)
    {

        if (ctx != null)
        {
            SPMyFileTool.ctx = ctx;
        }

        // For ids outside the switch this decimal text is the key that gets used.
        String keyStr = String.valueOf(key);
        try
        {
            switch (key)
            {
                case 1:
                    keyStr = Base64n.decode(key_1);
                    break;
                case 2:
                    keyStr = Base64n.decode(key_2);
                    break;
                case 3:
                    keyStr = Base64n.decode(key_3);
                    break;
                case 4:
                    // 此key不写入缓存
                    Base64n.decode(key_4);
                    return;
                case 5:
                    keyStr = Base64n.decode(key_5);
                    break;
                case 6:
                    keyStr = Base64n.decode(key_6);
                    // 需要UTF8编码
                    value = URLEncoder.encode(value, "utf-8");
                    cacheValue(SPMyFileTool.ctx, keyStr, value);
                    return;
                case 7:
                    keyStr = Base64n.decode(key_7);
                    break;
                case 8:
                    keyStr = Base64n.decode(key_8);
                    break;
                default:
                    break;
            }
            // Values sent here are not escaped, so they must contain neither '#' nor '=' to be
            // read back as a single entry.
            cacheValue(SPMyFileTool.ctx, keyStr, value);
        }
        catch (Exception e)
        {
            Log.e("SPMyFileTool", "cacheValue : " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void cacheValue(int key, String value)
    {
        // Empty values are dropped, as are calls made before any Context has been remembered.
        if (ctx != null && !SPStringUtils.isEmpty(value))
        {
            cacheValue(ctx, key, value);
        }
    }

    /**
     * 加入缓存：key=value
     *
     * @param key
     * @param value
     */
    public static void cacheValue(Context ctx, String key, String value)
    {
        if (ctx != null || value != null)
        {
            try
            {

                if (ctx != null)
                {
                    SPMyFileTool.ctx = ctx;
                }
                // With a null ctx argument, the remembered context decides the path.
                String cachePath = getCacheTxtPath(SPMyFileTool.ctx);
                if (cachePath == null)
                {
                    Log.w("SPMyFileTool", "cachePath is null.");
                    return;
                }
                creatTxtFile(cachePath);

                String orignal = null;
                String kvStr = null;
                boolean hasExists = false;
                StringBuffer orignalBuf = new StringBuffer();

                orignal = readTxtFile(ctx);

                // base64解码
                orignal = Base64n.decode(orignal);

                // kvStr starts as the new entry and is later reused for the encoded file body.
                kvStr = key + "=" + value;
                if (orignal != null && !orignal.trim().equals(""))
                {

                    String[] orignals = orignal.split("#");
                    if (orignals != null && orignals.length > 0)
                    {
                        for (String kv : orignals)
                        {
                            if (kv == null || kv.trim().equals(""))
                            {
                                continue;
                            }
                            // Any piece that does not split into exactly two parts is left out of
                            // the rewrite. For example, "a=b=c" gives three parts, and "a=" gives
                            // one because split drops trailing empty strings.
                            String[] keyValue = kv.split("=");
                            if (keyValue == null || keyValue.length != 2)
                            {
                                continue;
                            }
                            // A matching key is replaced where it stands, so entry order is kept.
                            if (keyValue[0].equals(key))
                            {
                                kv = key + "=" + value;
                                hasExists = true;
                            }
                            // Each kept entry is prefixed with '#', so saved text looks like
                            // "#k1=v1#k2=v2". The empty leading piece is skipped by the blank
                            // check on the next read.
                            orignalBuf.append("#").append(kv);
                        }
                    }
                }
                if (!hasExists)
                {
                    // A key not already present is appended at the end.
                    orignalBuf.append("#").append(key + "=" + value);
                }
                String saveTxt = orignalBuf.toString();

                // base64编码
                kvStr = Base64n.encode(saveTxt);
                // The whole file is rewritten on every call.
                writeTxtFile(ctx, kvStr);
            }
            catch (Exception e)
            {
                // Failures are printed only, so callers cannot tell whether the entry was saved.
                e.printStackTrace();
            }
        }
    }

    /**
     * 清除全部缓存（删除数据文件）
     *
     * @param ctx
     */
    public static void clearCacheData(Context ctx)
    {
        if (ctx != null)
        {
            SPMyFileTool.ctx = ctx;
        }
        // Without any context, current or remembered, nothing is deleted.
        if (SPMyFileTool.ctx != null)
        {
            String filepath = getCacheTxtPath(SPMyFileTool.ctx);
            if (!SPStringUtils.isEmpty(filepath))
            {
                File fp = new File(filepath);
                if (fp.exists())
                {
                    // The result of delete() is ignored.
                    fp.delete();
                }
            }
        }
    }

    /**
     * 缓存文件路径：应用files目录 + Base64n.decode(key_20)
     *
     * @param ctx
     * @return
     */
    private static String getCacheTxtPath(Context ctx)
    {
        String filename = "";
        try
        {

            // Like every method here, this remembers a non-null context for later calls.
            if (ctx != null)
            {
                SPMyFileTool.ctx = ctx;
            }
            if (SPMyFileTool.ctx == null)
            {
                // Null means no context has ever been supplied. Callers treat null as "do
                // nothing".
                return null;
            }

            String tmpFile = Base64n.decode(key_20);
            String defaultPath = SPMyFileTool.ctx.getFilesDir().getAbsolutePath();
            // The path is the app's files directory, a '/', and the decoded key_20.
            File infoFile = new File(defaultPath + "/" + tmpFile); // 缓存文件
            if (!infoFile.exists())
            {
                File filepath = infoFile.getParentFile();
                // The directories are created so that creatTxtFile can make the file itself.
                filepath.mkdirs();
            }
            filename = infoFile.getPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // On any exception the path is returned as an empty string, not null.
                return "";
            }
            catch (Exception e1)
            {

            }
        }
        return filename;
    }
}
