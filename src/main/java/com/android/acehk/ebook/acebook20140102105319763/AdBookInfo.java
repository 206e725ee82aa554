/*
 * Holds one book listing as a plain mutable record: a numeric id plus text fields for name,
 * author, description, publisher, download and cover URLs, download count, publish time, size,
 * price and uploader. Counts, sizes and prices are kept as strings, so any parsing or formatting
 * is left to the code that reads them. The fields are package-private, so classes in the same
 * package can read and write them without the accessors.
 */
package com.android.acehk.ebook.acebook20140102105319763;

public class AdBookInfo {
    long id;
    String bookName;
    String bookAuthor;
    String bookDes;
    String publisher;
    String downloadUrl;
    String bookCoverUrl;
    String downloadCount;
    String pbTime;
    String bookSize;
    String price;
    String uploader;
    
    public long getId() {
		return id;
	}
	/**
	 * The boxed Long is unboxed into the primitive field, so a null argument throws
	 * NullPointerException.
	 */
	public void setId(Long id) {
		this.id = id;
	}
    public String getBookname() {
		return bookName;
	}
	public void setBookname(String bookname) {
		this.bookName = bookname;
	}
	public String getBookauthor() {
		return bookAuthor;
	}
	public void setBookauthor(String bookauthor) {
		this.bookAuthor = bookauthor;
	}
	public String getBookCoverUrl() {
		return bookCoverUrl;
	}
	public void setBookCoverUrl(String bookcover) {
		this.bookCoverUrl = bookcover;
	}
	
	public String getPbTime() {
		return pbTime;
	}
	public void setPbTime(String pbTime) {
		this.pbTime = pbTime;
	}
	
	/**
	 * The details accessors read and write the bookDes field; the accessor names and field names
	 * differ throughout.
	 */
	public String getBookDetails() {
		return bookDes;
	}
	public void setBookDetails(String details) {
		this.bookDes = details;
	}
	
	public String getBookPublisher() {
		return publisher;
	}
	public void setBookPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	public String getBookDownloadUrl() {
		return downloadUrl;
	}
	public void setBookDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	
	public String getBookDownloadCount() {
		return downloadCount;
	}
	public void setBookDownloadCount(String downloadCount) {
		this.downloadCount = downloadCount;
	}
	
	public String getBookPrice() {
		return price;
	}
	public void setBookPrice(String price) {
		this.price = price;
	}
	
	public String getBookSize() {
		return bookSize;
	}
	public void setBookSize(String bookSize) {
		this.bookSize = bookSize;
	}
	
	public String getBookUploader() {
		return uploader;
	}
	public void setBookUploader(String uploader) {
		this.uploader = uploader;
	}
}
