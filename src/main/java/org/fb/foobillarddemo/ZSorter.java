/*
 * Draws its children ordered by the view-space depth of each child's origin, rebuilt by insertion
 * sort on every render.
 */
package org.fb.foobillarddemo;

import java.util.ArrayList;
import java.util.List;

public class ZSorter extends FBObject
{
  @Override
  public void render()
  {

    List<Integer> ilist = new ArrayList<Integer>();
    List<Float> zlist = new ArrayList<Float>();
    float[] mv = getMain().modelViewMatrix;

    FBObject ch;
    int i, j;
    i = 0;

    while (true)
    {
      ch = getChild(i);
      if (ch == null)
        break;
      // Third row of the modelview times the child's translation; mv[14] is omitted as it shifts
      // every z equally.
      float z = mv[2] * ch.transform[12] + mv[6] * ch.transform[13] + mv[10] * ch.transform[14];
      for (j = 0; j < zlist.size(); j++)
      {
        if (z < zlist.get(j).floatValue())
          break;
      }
      zlist.add(j, z);
      ilist.add(j, i);

      i++;
    }

    for (i = 0; i < ilist.size(); i++)
    {
      ch = getChild(ilist.get(i));
      ch.render();
    }
  }
}
