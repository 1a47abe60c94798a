/*
 * Command run with a chosen value that accepts only a Bitmap2 and otherwise throws
 * IllegalArgumentException. It sets the image as the avatar on the presenter's account model, puts
 * that model's account into the save model's options, and attaches the save model as the context's
 * request state.
 */
package unnamed;

import app.image.Bitmap2;

class ErrorListener extends ParameterizedCommand
{
  final ContactPresenter owner;

  ErrorListener(ContactPresenter paramContactsPresenter)
  {
    this.owner = paramContactsPresenter;
  }

  public void run(ValueProvider paramValueProvider)
  {
    if (!canRun(paramValueProvider))
      throw new IllegalArgumentException("model invalid for command avatarSelectedCommand");
    Bitmap2 localBitmap2 = (Bitmap2)paramValueProvider.getValue();
    ((AccountModel)this.owner.viewModel).setAvatar(localBitmap2);
    this.owner.saveModel.getOptions().put("account", ((AccountModel)this.owner.viewModel).getAccount());
    this.owner.context.attachRequestState(this.owner.saveModel);
  }

  public boolean canRun(ValueProvider paramValueProvider)
  {
    return paramValueProvider.getValue() instanceof Bitmap2;
  }
}
