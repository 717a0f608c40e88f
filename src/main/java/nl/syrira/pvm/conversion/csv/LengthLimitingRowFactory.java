/*
 * Guards CSV row creation by rejecting rows whose longest value or total value length exceeds
 * configurable limits, then passes accepted rows to a delegate factory. Column names are measured
 * against the same limits on the first lines and then every headerCheckInterval lines, so a header
 * problem is reported early without being checked on every row.
 */
package nl.syrira.pvm.conversion.csv;

import java.io.File;
import java.util.List;

import nl.dorvolio.syrira.pvm.xml.conversion.CSVRow;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowFactory;
import nl.dorvolio.syrira.pvm.xml.conversion.CSVRowFactoryImpl;

import org.apache.commons.lang3.StringUtils;

public class LengthLimitingRowFactory implements CSVRowFactory {

    private int cellLimit = 512;
    private int rowLimit = 8192;

    // check header each N lines. Set == 0 to disable
    private int headerCheckInterval = 100;

    private CSVRowFactory delegate = new CSVRowFactoryImpl();

    /**
     * Blank values (null, empty or whitespace only) count as length 0; for example {"ab", "  ",
     * "xyz"} gives max 3 and sum 5, and a null or empty array gives {0, 0}.
     */
    private int[] countMaxAndSum( String[] values ) {
        int max = 0;
        int sum = 0;
        if ( values != null && values.length > 0 ) {
            for( String s : values ) {
                int l = StringUtils.isBlank(s) ? 0 : s.length();
                max = l > max ? l : max;
                sum += l;
            }
        }
        return new int[] { max, sum };
    }
    void validate( String[] values, File csvFile, int lineNumber ) {
        int[] counts = this.countMaxAndSum(values);
        int max = counts[0];
        int sum = counts[1];
        
        if ( max > cellLimit ) {
            this.limitViolation("Value length " + max + " exceeds cell limit of " + cellLimit, csvFile, lineNumber);
        }
        if ( sum > rowLimit ) {
            this.limitViolation("Line length " + sum + " exceeds limit of " + rowLimit, csvFile, lineNumber);
        }
    }

    /**
     * Every violation ends here, as an IllegalArgumentException prefixed with the file name and
     * line, e.g. "[data.csv:7] Line length 9000 exceeds limit of 8192".
     */
    protected void limitViolation( String message, File csvFile, int lineNumber ) {
        throw new IllegalArgumentException( "[" + csvFile.getName() + ":" + lineNumber + "] " + message  );
    }

    /*
     * throws IllegalArgumentException if any value limit is violated
     */
    @Override
    public CSVRow createNewRow(File csvFile, int lineNumber, List<String> columnNames,
            String[] values, String separator, String quote) {

        // validate each row
        this.validate(values, csvFile, lineNumber);

        // validate headers 
        if ( columnNames != null ) {
            if ( this.headerCheckInterval != 0 && ( lineNumber < 3 || (lineNumber % this.headerCheckInterval ) == 0 ) ) {
                this.validate(columnNames.toArray(new String[columnNames.size()]), csvFile,
                        lineNumber >= this.headerCheckInterval ? lineNumber : 1);
            }
        }

        // Only rows within both limits reach the delegate.
        return this.delegate.createNewRow(csvFile, lineNumber, columnNames, values, separator, quote);
    }

    public void setDelegate(CSVRowFactory delegate) {
        this.delegate = delegate;
    }

    public void setCellLimit(int cellLimit) {
        this.cellLimit = cellLimit;
    }

    public void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    public void setHeaderCheckInterval(int headerCheckInterval) {
        this.headerCheckInterval = headerCheckInterval;
    }


}
