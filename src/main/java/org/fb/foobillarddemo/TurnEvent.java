/*
 * Records one turn event: either an Interaction, or a ball with a pocket number, where pocket 0
 * means no pocket.
 */
package org.fb.foobillarddemo;

class TurnEvent
{
  public Interaction ia;
  public Ball ball;
  public int pocket;

  TurnEvent(Interaction ia)
  {
    this.ia = ia;
    ball = null;
    pocket = 0;
  }

  TurnEvent(Ball ball, int pocket) 
  {
    this.ia = null;
    this.ball = ball;
    this.pocket = pocket;
  }

  TurnEvent(Ball ball) 
  {
    this.ia = null;
    this.ball = ball;
    this.pocket = 0;
  }

  @Override
    public String toString()
  {
    // Ball takes precedence over ia; returns null when neither is set.
    if (ball != null)
    {
      if (pocket != 0)
        return "ep " + ball.getName() + " " + pocket;
      else
        return "f " + ball.getName();
    }
    if (ia != null)
      return ia.toString();
    return null;
  }
};
