/*
 * Keeps the names of downloaded files as a newline-separated text file, loaded into memory lazily
 * on first read and rewritten whole after each addition. get_DownloadList and onFileDownloaded
 * synchronize on the instance, so the background downloader and other callers share one list. Each
 * write goes to a .tmp sibling that is renamed over the target. The same write path also stores a
 * list of failed names as dl_fail.txt.
 */
package org.solratec.quran;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadManager {
	/**
	 * Set only after a load succeeds, so a missing list file makes every later read try again.
	 */
	private boolean _loadedFromDisk = false;
	private ArrayList<String> _downloadList;
	private String _downloadListFilePath;

	public DownloadManager(String xdownloadListFilePath) {
		_downloadListFilePath = xdownloadListFilePath;
		_downloadList = new ArrayList<String>();
	}

	/**
	 * Hands out the live internal list, so callers see later additions.
	 */
	public synchronized ArrayList<String> get_DownloadList() throws IOException {
		if (_loadedFromDisk == false) {
			load_DownloadList_FromFile();
			_loadedFromDisk = true;
		}
		return _downloadList;
	}

	public synchronized void onFileDownloaded(String xFileName) throws IOException {
		_downloadList.add(xFileName);
		save_DownloadList_ToFile();
	}

	/**
	 * Stops at the first absent name; an empty array gives true. A name counts as absent when the
	 * list cannot be loaded, as on a first run with no list file.
	 */
	public boolean are_Files_OnDownloadList(String files[]) {
		for (int i = 0; i < files.length; i++) {
			if (!is_File_OnDownloadList(files[i]))
				return false;
		}
		return true;
	}

	private boolean is_File_OnDownloadList(String fileName) {
		try {
			return get_DownloadList().contains(fileName);
		} catch (IOException e) {
			return false;
		}
	}

	private void load_DownloadList_FromFile() throws IOException {
		File downloadList = new File(_downloadListFilePath);
		FileReader fr = new FileReader(downloadList);
		BufferedReader br = new BufferedReader(fr);
		// Pages saved before the file existed are in it already.
		_downloadList.clear();
		String s;
		while ((s = br.readLine()) != null) {
			// Trimming drops trailing spaces and carriage returns, so lines from either
			// line-ending style match names exactly.
			_downloadList.add(s.trim());
		}
		br.close();
	}

	private void save_DownloadList_ToFile() throws IOException {
		writeArrayListToFile(_downloadList, _downloadListFilePath);
	}

	private void writeArrayListToFile(ArrayList<String> al, String filePath)
			throws IOException {
		StringBuilder fileContents = new StringBuilder();
		for (String s : al) {
			fileContents.append(s + "\n");
		}

		File ListFileTemp = new File(filePath + ".tmp");
		// Clears any leftover .tmp from an earlier interrupted write before the new contents go
		// in.
		ListFileTemp.delete();
		ListFileTemp.createNewFile();

		BufferedWriter bw = new BufferedWriter(new FileWriter(ListFileTemp));
		bw.write(fileContents.toString());
		bw.flush();
		bw.close();

		// atomic write to guard against corruption
		File listFile = new File(filePath);
		ListFileTemp.renameTo(listFile);
	}

	/**
	 * An empty list still writes an empty dl_fail.txt, replacing the previous contents;
	 * IOExceptions are only printed.
	 */
	public void writeMissingFiles(File pathToSave,
			ArrayList<String> failedDownloadList) {
		// Writing file that could not downloaded from server.
		try {
			writeArrayListToFile(failedDownloadList, pathToSave
					.getAbsolutePath()
					+ "/dl_fail.txt");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
