package com.utils.ace;

/**
 * The bookstore's addresses.
 */
public class Util {
	/**
	 * Every address below is built on this one, so changing it moves them all.
	 */
	private static final String HOME_URL = "http://www.bookstore.example";
	// The paged list of recommended books, posted with pageIndex, limit and appGuid
	public static final String REQUEST_URL = HOME_URL + "/ace/recommendEbkList.action";
	// Prefix of a book's cover image name
	public static final String HOME_URL_BOOK_COVER = HOME_URL + "/upload/cover/";
	// Prefix of a book's download file name
	public static final String DOWNLOAD_APK_PREFIX_URL = HOME_URL + "/upload/ebook/";
}
