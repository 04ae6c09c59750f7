/*
 * Hosts three picker screens as pages of a ViewPager, titled by a parallel label array, and
 * installs the layout's toolbar as the host activity's action bar. The host must be an
 * AppCompatActivity, because onCreateView casts it to one.
 */
package com.dordelix.mp3tagedit.multipickerfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.dordelix.mp3tagedit.R;
import com.dordelix.mp3tagedit.albumpicker.AlbumPickerFragment;
import com.dordelix.mp3tagedit.filepicker.FilePickerFragment;
import com.dordelix.mp3tagedit.mp3selection.MediaStorePickerFragment;

public class MultiPickerFragment extends Fragment {
  private static final String TAG = MultiPickerFragment.class.getSimpleName();

  /**
   * Page titles, matched to pickerFragments by index, so both arrays must keep the same order and
   * length.
   */
  private final static String[] pickerFragmentLabels = {
      "Media Store",
      "Album",
      "File Browser",
  };

  private final Fragment[] pickerFragments = {
      new MediaStorePickerFragment(),
      AlbumPickerFragment.newInstance(),
      new FilePickerFragment()
  };

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_multi_picker, container, false);
    Toolbar toolbar = view.findViewById(R.id.fragment_multipicker_toolbar);
    AppCompatActivity activity = (AppCompatActivity) requireActivity();
    activity.setSupportActionBar(toolbar);

    ViewPager viewPager = view.findViewById(R.id.fragment_multipicker_picker_viewpager);
    // The child fragment manager is used because the pages are nested inside this fragment.
    viewPager.setAdapter(new PickerFragmentPagerAdapter(
        getChildFragmentManager(),
        pickerFragments,
        pickerFragmentLabels));

    return view;
  }
}
