/*
 * Signs the user in to and out of a Google account and reports the result as a linked account to
 * the shared SttViewModel. Each entry point looks up the current ActivityMain and does nothing
 * without one. The result launcher is registered in the constructor, so the helper must be created
 * while that activity exists. Silent sign-in, sign-out and the interactive sign-in started from
 * the generated button all end in handleAccount, which publishes the account or null and clears
 * the inProgress flag that the three operations check to block an overlapping request.
 */
package com.sysaren.android.app.ui;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttParcelables;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper implements MyApp.ActivityHooks
{
  class GoogleResultHandler implements ActivityResultCallback
  {
    @Override
    public void onActivityResult(Object result) {
      handleResult((ActivityResult)result);
    }

    public void handleResult(ActivityResult result)
    {
      // Turns the returned intent into a task. An unsuccessful task clears the linked account by
      // passing null.
      Task task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
      if(task.isSuccessful()) {
        GoogleSignInAccount account = (GoogleSignInAccount)task.getResult();
        handleAccount(account);
      }
      else {
        ((ApiException)task.getException()).getStatusCode();
        handleAccount(null);
      }
    }
  }

  ActivityResultLauncher launcher = null;
  /**
   * Set under the object lock by signInSilently, signOut and launchSignInIntent before they start
   * work, and cleared in handleAccount. While it is true, those methods return at their check.
   */
  boolean inProgress = false;

  public GoogleSignInHelper()
  {
    ComponentActivity ca;
    ca = ActivityMain.getInstance();
    if(ca == null)
      return;
    launcher = ca.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new GoogleResultHandler());
  }

  @Override
  public void signInSilently()
  {
    try {
      ActivityMain ca;
      ca = ActivityMain.getInstance();
      if(ca == null)
        return;
      // A cached account from an earlier sign-in is published at once, without a network request
      // or the inProgress check.
      GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ca);
      if(account != null)
        handleAccount(account);
      else {
        synchronized(this) {
          if(inProgress)
            return;
          inProgress = true;
        }

        Task task;

        GoogleSignInOptions gso;
        // The same options, default sign-in plus the email address, are built again in signOut and
        // launchSignInIntent.
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        task = GoogleSignIn.getClient(ca, gso).silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener() {
          @Override
          public void onSuccess(Object result) { handleAccount((GoogleSignInAccount)result); }
        });
        task.addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception exception) {
            if(exception instanceof ApiException)
              ((ApiException)exception).getStatusCode();
            // Any failure clears the linked account and, through handleAccount, releases
            // inProgress.
            handleAccount(null);
          }
        });
      }
    }
    catch(Throwable e) {
      MyApp.logError("SttSignInHelper", e);
    }
  }

  @Override
  public void signOut()
  {
    try {
      ActivityMain ca;
      ca = ActivityMain.getInstance();
      if(ca == null)
        return;

      synchronized(this) {
        if(inProgress)
          return;
        inProgress = true;
      }
      GoogleSignInOptions gso;
      gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
      GoogleSignIn.getClient(ca, gso).signOut().addOnCompleteListener(new OnCompleteListener() {
        @Override
        public void onComplete(Task task) {
          if(!task.isSuccessful()) {
            Exception exception = task.getException();
            if(exception instanceof ApiException)
              ((ApiException)exception).getStatusCode();
          }
          // Called whether or not the sign-out succeeded, so the linked account is cleared in both
          // cases.
          handleAccount(null);
        }
      });
    }
    catch(Throwable e) {
      MyApp.logError("SttSignInHelper", e);
    }
  }

  @Override
  public View createSignInButton()
  {
    ActivityMain ca;
    ca = ActivityMain.getInstance();
    if(ca == null)
      return null;
    SignInButton b = new SignInButton(ca);
    b.setSize(SignInButton.SIZE_WIDE);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { launchSignInIntent(); }
    });
    return b;
  }

  /**
   * Builds a LinkedAcc with provider 0 and the account's id, display name and email, or passes
   * null to clear the link. The flag is cleared only after the view model has been updated.
   */
  void handleAccount(GoogleSignInAccount account)
  {
    SttViewModel m = SttViewModel.getInstance();
    if(m == null)
      return;
    SttParcelables.LinkedAcc la = null;
    if(account != null) {
      la = new SttParcelables.LinkedAcc();
      la.provider = 0; // Google
      la.id = account.getId();
      la.displayName = account.getDisplayName();
      la.email = account.getEmail();
    }
    m.setLinkedAccount(la);
    // Indicate complete done
    synchronized(this) {inProgress = false;}
  }

  public void launchSignInIntent()
  {
    try {
      ActivityMain ca;
      ca = ActivityMain.getInstance();
      if(ca == null)
        return;
      synchronized(this) {
        if(inProgress)
          return;
        inProgress = true;
      }
      GoogleSignInOptions gso;
      gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
      GoogleSignInClient client = GoogleSignIn.getClient(ca, gso);
      // The result arrives in GoogleResultHandler, which calls handleAccount and so clears
      // inProgress.
      launcher.launch(client.getSignInIntent());
    }
    catch(Throwable e) {
      MyApp.logError("SttSignInHelper", e);
    }
  }
}
