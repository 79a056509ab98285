// Stand-in for the application-server platform: passivation element of a session-cluster config.
package jeus.xml.binding.jeusDD;

/** A null file path means the server's session directory. */
public class PassivationType {
    protected String filePath;
    protected Integer singleFolderFileLimit;
    protected Float ratio;
    protected PassivationTriggerType trigger;

    public String getFilePath() { return filePath; }
    public void setFilePath(String v) { filePath = v; }
    public int getSingleFolderFileLimit() { return singleFolderFileLimit == null ? 1000 : singleFolderFileLimit; }
    public void setSingleFolderFileLimit(Integer v) { singleFolderFileLimit = v; }
    public float getRatio() { return ratio == null ? 0.7f : ratio; }
    public void setRatio(Float v) { ratio = v; }
    public PassivationTriggerType getTrigger() { return trigger; }
    public void setTrigger(PassivationTriggerType v) { trigger = v; }
}
