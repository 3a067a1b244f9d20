/*
 * Maps a local file name to the name used on Drive. The fixed export files get an edition-specific
 * name. When conversion and office output are both enabled, spreadsheet and HTML names also switch
 * extension.
 */
package naming;

import text.StringConcat;

import transfer.TransferRequest;

public final class RemoteNames {
    public static String resolve(TransferRequest request, String fileName) {
        String edition = (String) request.ui.label;
        // Labels "P" and "F" become "pro" and "free"; any other label is passed on unchanged.
        if ("P".equals(edition)) {
            edition = "pro";
        } else if ("F".equals(edition)) {
            edition = "free";
        }
        if (fileName.equals("tasks.txt")) {
            return StringConcat.concat("timerec-tasks-", edition, ".txt");
        }
        if (fileName.equals("workunits.txt")) {
            return StringConcat.concat("timerec-workunits-", edition, ".txt");
        }
        if (fileName.equals("timerec.db.gz")) {
            return StringConcat.concat("timerec-", edition, ".db.gz");
        }
        if (fileName.startsWith("tr-sync") && fileName.endsWith(".db.gz")) {
            return StringConcat.concat("tr-sync-", edition, ".db.gz");
        }
        if (request.convertEnabled && request.officeEnabled) {
            if (fileName.endsWith(".csv") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
                // lastIndexOf takes the last dot, so "a.b.csv" becomes "a.b.xlsx", and
                // "notes.html" below becomes "notes.doc".
                return fileName.substring(0, fileName.lastIndexOf(".")) + ".xlsx";
            }
            if (fileName.endsWith(".html")) {
                return fileName.substring(0, fileName.lastIndexOf(".")) + ".doc";
            }
        }
        return fileName;
    }
}
