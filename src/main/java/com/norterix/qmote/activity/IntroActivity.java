/*
 * Shows a four-page intro pager with a dot indicator and sends the user on to SignUpActivity from
 * two buttons. onCreate inflates the layout, binds the pager and dot image, then gives the pager
 * its adapter and registers this activity as its page listener. onPageSelected swaps the dot
 * drawable to match the page, and onButtonClick starts SignUpActivity with an int "type" extra
 * that depends on which button was pressed.
 */
package com.norterix.qmote.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.ImageView;

import com.norterix.qmote.R;
import com.norterix.qmote.adapter.SimpleFragmentPagerAdapter;

public class IntroActivity extends FragmentActivity implements OnPageChangeListener{
	
	ViewPager viewPager = null;
	ImageView dotsImage = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);
		
		initViews();
		
		setupPager();
	}

	void initViews(){
		viewPager = (ViewPager)findViewById(R.id.viewPager_intro);
        dotsImage = (ImageView)findViewById(R.id.img_pager_dots);
	}
	
	private void setupPager(){
		SimpleFragmentPagerAdapter adapter = new SimpleFragmentPagerAdapter(this.getSupportFragmentManager(),this,viewPager,4);
		viewPager.setAdapter(adapter);

		viewPager.addOnPageChangeListener(this);
		
	}
	
	public void onButtonClick(View view){
		
		switch(view.getId()){
		case R.id.btn_login_page:
			// The login button sends type 2 and the create button sends type 1.
			launchActivity(SignUpActivity.class,2);
			break;
		case R.id.btn_create_page:
			launchActivity(SignUpActivity.class,1);

			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	private void launchActivity(Class<?>cls,int type){
		Intent intent = new Intent(this,cls);
		intent.putExtra("type", type);
		
		startActivity(intent);
		// Called right after startActivity so the custom enter and exit animations apply to this
		// transition.
		overridePendingTransition(R.transition.activity_change_enter, R.transition.activity_change_exit);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// The switch below maps positions 0 to 3 to their dot drawables; any other position leaves
		// the image as it was.
		viewPager.setCurrentItem(position);
		switch(position){
		case 0:
			dotsImage.setImageResource(R.drawable.dot4_1);
			break;
		case 1:
			dotsImage.setImageResource(R.drawable.dot4_2);
			break;
		case 2:
			dotsImage.setImageResource(R.drawable.dot4_3);
			break;
		case 3:
			dotsImage.setImageResource(R.drawable.dot4_4);

			break;
		}
		
	}
}
