package com.quanetix.android.category;

import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PalmHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Record id index of a legacy (non-SQL) category: the file "i_<name24>" in the data directory
 * holds one big-endian 4-byte record id per record of the category's DatabaseFile, in the same
 * order, so the position of an id in this file is its record's position there.
 */
public class CodeIndex
{
	private int[] ids = new int[0];

	public CodeIndex(String filename, String baseDataDir, String crId, String pkg)
	{
		File f = new File(UBActivity.getDataDir(baseDataDir, crId) + filename);
		if (f.exists())
		{
			byte[] b = new byte[(int) f.length()];
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(f);
				new DataInputStream(fis).readFully(b);
				ids = new int[b.length / 4];
				for (int i = 0; i < ids.length; i++)
					ids[i] = PalmHelper.syncHHToHostDWord(b, i * 4);
			}
			catch (IOException e)
			{
				Log.e("ub", "CodeIndex " + filename + ": " + e);
			}
			finally
			{
				try { if (fis != null) fis.close(); } catch (IOException e) { ; }
			}
		}
	}

	/**
	 * Returns the position of recordId in the DatabaseFile, or -1 if the category has no such
	 * record.
	 */
	public int getPosition(int recordId)
	{
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == recordId)
				return i;
		return -1;
	}
}
