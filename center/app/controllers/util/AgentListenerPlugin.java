/*
 * Ties AgentListenerManager's listener registration and shutdown to Play's application start and
 * stop.
 */
package controllers.util;

import play.PlayPlugin;

public class AgentListenerPlugin extends PlayPlugin {

  @Override
  public void onApplicationStart() {
    AgentListenerManager.onApplicationStart();
  }
  
  @Override
  public void onApplicationStop() {
    AgentListenerManager.onApplicationStop();
  }

}
