/*
 * Sorts arrays in place with Shell sort, using either a caller's comparator or, through sort, each
 * element's toString() value.
 */
package unnamed;

import util.Comparator2;

public final class ShellSort
  implements Comparator2
{
  private static final Comparator2 TOSTRING_COMPARATOR = new ShellSort();

  private ShellSort()
  {
  }

  public int compare(Object o1, Object o2)
  {
    return o1.toString().compareTo(o2.toString());
  }

  public static void sort(Object[] arr)
  {
    shellSort(arr, TOSTRING_COMPARATOR);
  }

  public static void shellSort(Object[] arr, Comparator2 c)
  {
    // Gaps run 3 and then 1 (3 >> 1). The last pass, with gap 1, is a plain insertion sort, which
    // leaves the array fully ordered.
    int h = 3;
    do {
      for (int i = 0; i < arr.length; ++i) {
        Object x = arr[i];
        int j;
        int k;
        // Shifts larger elements h places to the right until x's slot is found; elements that
        // compare equal are not moved past each other.
        for (j = i; j >= h; j = k) {
          k = j - h;
          if (c.compare(arr[k], x) > 0) {
            arr[j] = arr[k]; continue;
          }
          break;
        }
        arr[j] = x;
      }

      if (h == 1) {
        break;
      }

      h >>= 1;
    }while (true);
  }
}
