package com.velronia.auth;

/**
 * The holder class for log sources. Holds the source name, a priority, a count and an active flag. 
 */
public class LogSource {
  private boolean active;
  private int priority;
  private int count;
  private String source;
  
  public boolean isActive() {
    return active;
  }

  /**
   * Sets the count.
   *
   * @param count the new count
   */
  public void setCount(int count) {
    this.count = count;
  }
  
  /**
   * Gets the count.
   *
   * @return the count
   */
  public int getCount() {
    return count;
  }
  
  /**
   * Sets the source.
   *
   * @param source the new source
   */
  public void setSource(String source){
    this.source = source;
  }
  
  /**
   * Instantiates a new log source.
   *
   * @param source the source
   * @param priority the priority
   * @param count the count
   */
  public LogSource(String source, int priority, int count){
    this.priority = priority;
    this.count = count;
    this.source = source;
    this.setActive(priority > 0);
  }
  
  /**
   * Gets the source.
   *
   * @return the source
   */
  public String getSource(){
    return source;
  }


  /**
   * Sets the priority.
   *
   * @param priority the new priority
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }


  /**
   * Gets the priority.
   *
   * @return the priority
   */
  public int getPriority() {
    return priority;
  }

  public void setActive(boolean active) {
    this.active = active;
  }
}
