/*
 * Hosts the game as a Cocos2d-x activity that owns one PurchaseController, created in onCreate and
 * then driven through every lifecycle step. The controller is built only after super.onCreate, and
 * its listener is attached before its own onCreate runs. On pause and destroy the controller is
 * told before the superclass, while on start, resume and activity results it is told after. That
 * way it acts while the activity is still fully up when winding down, and once it is up when
 * starting.
 */
package com.ralverex;

import android.content.Intent;
import android.os.Bundle;

import com.ralverex.bigfishreplacer.PurchaseController;

import controller.PurchaseControllerApi;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: it starts the purchase controller and forwards its lifecycle to it.
 */
public class FriendsActivity extends Cocos2dxActivity {
    private PurchaseControllerApi purchaseController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new controller is made each time the activity is created, and this field is the only
        // reference the class keeps.
        purchaseController = new PurchaseController();
        // attachListener runs before onCreate, so whatever it registers is in place before the
        // controller starts.
        purchaseController.attachListener();
        purchaseController.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        purchaseController.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        purchaseController.onResume();
    }

    @Override
    protected void onPause() {
        purchaseController.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        purchaseController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        purchaseController.onActivityResult(requestCode, resultCode, data);
    }
}
