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

import x3.i_2;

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
      i_2 task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
      if(task.o()) {
        GoogleSignInAccount account = (GoogleSignInAccount)task.k();
        handleAccount(account);
      }
      else {
        ((t2.b_2)task.j()).b();
        handleAccount(null);
      }
    }
  }

  /**
   * Stays null if no ActivityMain exists when the helper is built.
   */
  ActivityResultLauncher launcher = null;
  /**
   * Taken under the lock before a sign-in, silent sign-in or sign-out starts and released only in
   * handleAccount, so further requests are dropped until the first completes.
   */
  boolean inProgress = false;

  public GoogleSignInHelper()
  {
    ComponentActivity ca;
    ca = ActivityMain.getInstance();
    if(ca == null)
      return;
    // registerForActivityResult must run before the activity reaches STARTED, so this helper has
    // to be built early in the activity's lifecycle.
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
      GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ca);
      // A cached account is applied directly, without taking inProgress.
      if(account != null)
        handleAccount(account);
      else {
        synchronized(this) {
          if(inProgress)
            return;
          inProgress = true;
        }

        i_2 task;

        GoogleSignInOptions gso;
        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.l).b().a();
        task = GoogleSignIn.getClient(ca, gso).t();
        task.g(new x3.f_2() {
          @Override
          public void onSuccess(Object result) { handleAccount((GoogleSignInAccount)result); }
        });
        task.e(new x3.e_2() {
          @Override
          public void onFailure(Exception exception) {
            if(exception instanceof t2.b_2)
              ((t2.b_2)exception).b();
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
      gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.l).b().a();
      GoogleSignIn.getClient(ca, gso).r().c(new x3.d_2() {
        @Override
        public void a(i_2 task) {
          if(!task.o()) {
            Exception exception = task.j();
            if(exception instanceof t2.b_2)
              ((t2.b_2)exception).b();
          }
          // Reached on success and failure alike, so the linked account is cleared locally even if
          // the remote sign-out failed.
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
   * All completions end here; a null account clears the linked account in the model.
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
      la.id = account.o0();
      la.displayName = account.E();
      la.email = account.F();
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
        // A button click while another request is running is ignored.
        if(inProgress)
          return;
        inProgress = true;
      }
      GoogleSignInOptions gso;
      gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.l).b().a();
      GoogleSignInClient client = GoogleSignIn.getClient(ca, gso);
      launcher.launch(client.q());
    }
    catch(Throwable e) {
      MyApp.logError("SttSignInHelper", e);
    }
  }
}
