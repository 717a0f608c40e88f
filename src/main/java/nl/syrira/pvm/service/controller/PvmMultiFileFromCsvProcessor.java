/*
 * Multi-file processor that reads the list of files to process from a delimited text file.
 * readFileList hands the input file and the current parsing settings to a replaceable
 * FileListFactory. The defaults are UTF-8, semicolon separators, double-quote quoting and a header
 * line. Settings changed through the setters apply from the next readFileList call.
 */
package nl.syrira.pvm.service.controller;

import java.io.File;
import java.util.List;

import nl.dorvolio.syrira.pvm.TechErrorException;
import nl.syrira.pvm.xml.route.qi.ChimiOkFileListFactory;

public class PvmMultiFileFromCsvProcessor extends PvmMultiFileProcessor {
    
    
    private String charsetName = "UTF-8";
    private String separator = ";";
    private boolean firstLineForColumnLabels = true;
    private String quote = "\"";

    
    
    
    /**
     * Default implementation, used unless setFactory supplies another one.
     */
    private FileListFactory factory = new ChimiOkFileListFactory();
    

    
    /**
     * Lets the parsing of the list file be replaced, for example by a custom implementation passed
     * to setFactory, without changing this processor.
     */
    public interface FileListFactory {
        
        /**
         * @return files to be processed by PVM
         */
        public List<File> readFileList(File input, String charsetName, String separator, String quote, boolean firstLineForColumnLabels) throws TechErrorException;
        
    }
    
    
    
    /**
     * Reads the fields at call time, so the settings in effect when processing starts are the ones
     * used.
     */
    @Override
    protected List<File> readFileList(File input) throws TechErrorException {
        return this.factory.readFileList(input, this.charsetName, this.separator, this.quote, this.firstLineForColumnLabels);
    }
    
    
    
    public String getCharsetName() {
        return charsetName;
    }
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
    public String getSeparator() {
        return separator;
    }
    public void setSeparator(String separator) {
        this.separator = separator;
    }
    public boolean isFirstLineForColumnLabels() {
        return firstLineForColumnLabels;
    }
    public void setFirstLineForColumnLabels(boolean firstLineForColumnLabels) {
        this.firstLineForColumnLabels = firstLineForColumnLabels;
    }
    public String getQuote() {
        return quote;
    }
    public void setQuote(String quote) {
        this.quote = quote;
    }
    public FileListFactory getFactory() {
        return factory;
    }
    public void setFactory(FileListFactory factory) {
        this.factory = factory;
    }
    
    
    
}
