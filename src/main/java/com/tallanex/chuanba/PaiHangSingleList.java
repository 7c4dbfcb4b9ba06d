/*
 * Relies wholly on PaiHangBangBaseActivity; onCreate only calls the base.
 */
package com.tallanex.chuanba;

import android.os.Bundle;

import com.tallanex.chuanba.app.PaiHangBangBaseActivity;

public class PaiHangSingleList extends PaiHangBangBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
