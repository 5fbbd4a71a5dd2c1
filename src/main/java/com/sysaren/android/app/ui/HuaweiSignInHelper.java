/*
 * Signs the user in to a Huawei ID, or revokes its authorization, and reports the result as a
 * linked account to the shared SttViewModel. Each entry point looks up the current ActivityMain
 * and does nothing without one. The constructor registers the result launcher, so the helper must
 * be created while that activity exists. Silent sign-in, revoking and the interactive sign-in
 * started from the generated button report through handleAccount, which publishes the account or
 * null and clears the inProgress flag that blocks overlapping requests.
 */
package com.sysaren.android.app.ui;

import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.feature.service.AuthService;
import com.huawei.hms.support.hwid.ui.HuaweiIdAuthButton;
import com.sysaren.android.app.common.MyApp;
import com.sysaren.android.app.core.SttParcelables;

public class HuaweiSignInHelper implements MyApp.ActivityHooks
{
  class HuaweiResultHandler implements ActivityResultCallback
  {
    @Override
    public void onActivityResult(Object result) {
      handleResult((ActivityResult)result);
    }

    public void handleResult(ActivityResult result)
    {
      // Parses the returned intent into a task. An unsuccessful result clears the linked account.
      Task task = AccountAuthManager.parseAuthResultFromIntent(result.getData());
      if(task.isSuccessful()) {
        AuthAccount account = (AuthAccount)task.getResult();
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
   * Guard set under the object lock by signInSilently, signOut and launchSignInIntent and cleared
   * in handleAccount. While it is true, those methods stop at their check.
   */
  boolean inProgress = false;

  public HuaweiSignInHelper()
  {
    ComponentActivity ca;
    ca = ActivityMain.getInstance();
    if(ca == null)
      return;
    launcher = ca.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new HuaweiResultHandler());
  }

  @Override
  public void signInSilently()
  {
    try {
      ActivityMain ca;
      ca = ActivityMain.getInstance();
      if(ca == null)
        return;
      // A cached authorization result is published right away, skipping the inProgress check and
      // the service call.
      AuthAccount account = AccountAuthManager.getAuthResult();
      if(account != null)
        handleAccount(account);
      else {
        synchronized(this) {
          if(inProgress)
            return;
          inProgress = true;
        }

        Task task;
        // The same default auth request parameters are used again for revoking and for interactive
        // sign-in.
        task = AccountAuthManager.getService(ca, new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).createParams()).silentSignIn();
        task.addOnSuccessListener(new OnSuccessListener() {
          @Override
          public void onSuccess(Object result) { handleAccount((AuthAccount)result); }
        });
        task.addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(Exception exception) {
            if(exception instanceof ApiException)
              ((ApiException)exception).getStatusCode();
            // Any failure clears the linked account through handleAccount.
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
      Task task;
      // Revokes the app's authorization rather than only signing out. Only a successful result
      // clears the linked account; a failure leaves it as it was.
      task = AccountAuthManager.getService(ca, new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).createParams()).cancelAuthorization();
      task.addOnCompleteListener(new OnCompleteListener() {
        @Override
        public void onComplete(Task task) {
          if(task.isSuccessful()) {
            handleAccount(null);
          }
          else {
            Exception exception = task.getException();
            if(exception instanceof ApiException)
              ((ApiException)exception).getStatusCode();
            synchronized(this) {
              inProgress = false;
            }
          }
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
    HuaweiIdAuthButton b = new HuaweiIdAuthButton(ca);
    b.setTheme(1);
    b.setColorPolicy(0);
    b.setCornerRadius(-2);
    // Clicking starts the interactive sign-in, subject to the same inProgress check.
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) { launchSignInIntent(); }
    });
    return b;
  }

  /**
   * Builds a LinkedAcc with provider 1, using the union ID as the account id plus the display
   * name, or passes null to clear the link. The flag is released only after the view model is
   * updated.
   */
  void handleAccount(AuthAccount account)
  {
    SttViewModel m = SttViewModel.getInstance();
    if(m == null)
      return;
    SttParcelables.LinkedAcc la;
    if(account != null) {
      la = new SttParcelables.LinkedAcc();
      la.provider = 1; // Huawei
      la.id = account.getUnionId();
      // email is left unset here, unlike in the Google helper.
      la.displayName = account.getDisplayName();
    }
    else
      la = null;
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
      AuthService as = AccountAuthManager.getService(ca, new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).createParams());
      // The result comes back to HuaweiResultHandler, which ends in handleAccount.
      launcher.launch(as.getSignInIntent());
    }
    catch(Throwable e) {
      MyApp.logError("SttSignInHelper", e);
    }
  }
}
