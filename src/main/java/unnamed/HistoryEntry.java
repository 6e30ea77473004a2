package unnamed;

/**
 * Snapshot of a record screen, pushed before another record is opened so Back can return to it.
 */
final class HistoryEntry {
	final String[] subjects;
	final PageList pageList;
	final String pageTitle;
	final Integer nextRecordId;
	final String recordId;
	final String[][] recordTable;

	/**
	 * The arrays are kept as given, not copied, so changing them afterwards changes the snapshot.
	 */
	HistoryEntry(String[] subjects, PageList pageList, String pageTitle, Integer nextRecordId,
			String recordId, String[][] recordTable) {
		this.subjects = subjects;
		this.pageList = pageList;
		this.pageTitle = pageTitle;
		this.nextRecordId = nextRecordId;
		this.recordId = recordId;
		this.recordTable = recordTable;
	}
}
