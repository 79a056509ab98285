// Stand-in for the application-server platform: passivation trigger element (timeout in ms, thresholds, -1 = off).
package jeus.xml.binding.jeusDD;

public class PassivationTriggerType {
    protected Long timeout;
    protected Integer countThreshold;
    protected Integer memoryThreshold;

    public long getTimeout() { return timeout == null ? -1L : timeout; }
    public void setTimeout(Long v) { timeout = v; }
    public int getCountThreshold() { return countThreshold == null ? -1 : countThreshold; }
    public void setCountThreshold(Integer v) { countThreshold = v; }
    public int getMemoryThreshold() { return memoryThreshold == null ? -1 : memoryThreshold; }
    public void setMemoryThreshold(Integer v) { memoryThreshold = v; }
}
