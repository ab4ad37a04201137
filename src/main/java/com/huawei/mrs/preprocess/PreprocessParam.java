/*
 * Holds the six positional command-line arguments of `Preprocess`, in the order they are given,
 * and passes them on through getters.
 */
package com.huawei.mrs.preprocess;

public class PreprocessParam {

    private String inputPath;

    private String progressPath;

    /**
     * Compared as text against "yyyy-MM-dd" modification dates, so it must use that format to
     * select files correctly.
     */
    private String processStartDate;

    private String processEndDate;

    /**
     * Kept as text and copied unchanged into the job configuration under "processFileDataCount".
     */
    private String processFileDataCount;
    
    /**
     * Path of the port mapping file whose first two comma-separated fields feed `portSet` and
     * `portNameSet`.
     */
    private String longFileName;

    /**
     * Arguments are stored without any check for null, format or order of dates.
     */
    public PreprocessParam(String inputPath, String progressPath, String processStartDate, String processEndDate, String processFileDataCount,String longFileName) {
        this.inputPath = inputPath;
        this.progressPath = progressPath;
        this.processStartDate = processStartDate;
        this.processEndDate = processEndDate;
        this.processFileDataCount = processFileDataCount;
        this.longFileName=longFileName;
    }

    public String getInputPath() {
        return inputPath;
    }

    public void setInputPath(String inputPath) {
        this.inputPath = inputPath;
    }

    public String getProgressPath() {
        return progressPath;
    }

    public void setProgressPath(String progressPath) {
        this.progressPath = progressPath;
    }

    public String getProcessStartDate() {
        return processStartDate;
    }

    public void setProcessStartDate(String processStartDate) {
        this.processStartDate = processStartDate;
    }

    public String getProcessEndDate() {
        return processEndDate;
    }

    public void setProcessEndDate(String processEndDate) {
        this.processEndDate = processEndDate;
    }

    public String getProcessFileDataCount() {
        return processFileDataCount;
    }

    public void setProcessFileDataCount(String processFileDataCount) {
        this.processFileDataCount = processFileDataCount;
    }

	public String getLongFileName() {
		return longFileName;
	}

	public void setLongFileName(String longFileName) {
		this.longFileName = longFileName;
	}
    
    

}
