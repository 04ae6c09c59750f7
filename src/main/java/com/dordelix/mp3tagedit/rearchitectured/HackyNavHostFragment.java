package com.dordelix.mp3tagedit.rearchitectured;

import android.os.Bundle;

import androidx.annotation.NavigationRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

/**
 * NavHostFragment that navigates to the graph's start destination when it is re-started without a current destination.
 */
public class HackyNavHostFragment extends NavHostFragment {

  private boolean checkCurrentDestination = false;

  /**
   * The graph id and start arguments are stored under the keys NavHostFragment reads from its
   * arguments.
   */
  private static final String KEY_GRAPH_ID = "android-support-nav:fragment:graphId";
  private static final String KEY_START_DESTINATION_ARGS = "android-support-nav:fragment:startDestinationArgs";

  /**
   * Create a new HackyNavHostFragment instance using the provided navigation graph.
   *
   * @param graphResId resource id of the navigation graph to inflate
   * @return a new HackyNavHostFragment instance
   */
  @NonNull
  public static HackyNavHostFragment create(@NavigationRes int graphResId, Bundle startDestinationArgs) {
    // Arguments are only set when there is a graph id or start arguments; with id 0 and null
    // arguments the fragment gets none.
    Bundle b = null;
    if (graphResId != 0) {
      b = new Bundle();
      b.putInt(KEY_GRAPH_ID, graphResId);
    }
    if (startDestinationArgs != null) {
      if (b == null) {
        b = new Bundle();
      }
      b.putBundle(KEY_START_DESTINATION_ARGS, startDestinationArgs);
    }

    final HackyNavHostFragment result = new HackyNavHostFragment();
    if (b != null) {
      result.setArguments(b);
    }

    return result;
  }

  @Override
  public void onStart() {
    super.onStart();
    NavController navController = getNavController();
    // The flag is false on the first start, so navigation is only forced after a stop. A
    // controller that has no current destination then goes back to the graph's start.
    if (checkCurrentDestination) {
      if (navController.getCurrentDestination() == null) {
        navController.navigate(navController.getGraph().getStartDestination());
      }
    }
    checkCurrentDestination = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    checkCurrentDestination = true;
  }
}
