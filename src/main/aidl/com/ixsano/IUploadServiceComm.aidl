package com.ixsano;

// What UploadService tells the screens that bind it about the uploads under way.
interface IUploadServiceComm {
	List<String> getTitles();
	int getUploadPercent(String title);
	List<String> getUploadData(String title);
	void removeTitle(String title);
}
