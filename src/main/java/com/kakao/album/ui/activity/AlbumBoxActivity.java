/*
 * Lets the user pick an album box for an album, or in edit mode create, rename, delete and
 * drag-reorder boxes, with each server call run in a background BaseTask. The shared LinkedList
 * albumBoxes feeds the adapter. The load, add, rename and delete tasks run their request in
 * execute, then update and re-sort that list in onSuccess and call refreshViews. Intent extras
 * read in onCreate pick the mode: forEdit shows remove buttons and drag handles, isOnCreateAlbum
 * hands the choice back through a sticky EventBus post, and otherwise OK assigns or unlinks the
 * album's box on the server. A drop sets orderChanged, which then sends OK, back and home-up to
 * saveOrder or its confirm dialog.
 */
package com.kakao.album.ui.activity;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kakao.album.AppConfig;
import com.kakao.album.R;
import com.kakao.album.api.request.AlbumBoxRequest;
import com.kakao.album.model.EventHolders;
import com.kakao.album.model.Events;
import com.kakao.album.event.AlbumEvents;
import com.kakao.album.model.ListHolders;
import com.kakao.album.model2.Album;
import com.kakao.album.model2.AlbumBox;
import com.kakao.album.task.BaseTask;
import com.kakao.album.ui.base.BaseActivity;
import com.kakao.common.log.Logger;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AlbumBoxActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DragSortListView.DropListener {
    protected static final Logger LOGGER;
    /**
     * Album from the "album" extra. In onCreate its albumBox replaces the selection, and rename
     * and delete update it and post an update event only when it is non-null.
     */
    Album album;
    /**
     * Rows shown by the adapter, sorted by AlbumBox's own ordering after each load, add, rename,
     * delete and drop. It is created in onCreate, so getCount treats null as an empty list.
     */
    private LinkedList<AlbumBox> albumBoxes;
    private BaseAdapter adapter = new AlbumBoxAdapter();
    /**
     * Box marked as chosen, compared by id, so a reloaded copy of the same box still shows the
     * mark. Null means no box.
     */
    AlbumBox selectedAlbumBox;
    private DragSortListView listView;
    /**
     * Box from the "albumBox" extra. The OK request is skipped when the selection still has this
     * id.
     */
    AlbumBox originalAlbumBox;
    private boolean isOnCreateAlbum = false;
    /**
     * Edit mode: taps rename instead of selecting, rows show remove buttons and drag handles, and
     * refreshViews turns dragging on.
     */
    private boolean forEdit = false;
    /**
     * Set by a drop that moved a row and cleared only when saveOrder succeeds. While it is set,
     * back and home-up show the order dialog and OK saves.
     */
    private boolean orderChanged = false;
    /**
     * Footer row holding the add button. It is hidden while a load runs and shown again only when
     * the load succeeds.
     */
    private View footerView;

    /**
     * Rebuilds each row's look from forEdit and selectedAlbumBox on every getView, so
     * notifyDataSetChanged is enough to show a mode or selection change.
     */
    class AlbumBoxAdapter extends BaseAdapter {

        final class ViewHolder {

            public final TextView titleView;
            public final ImageButton removeButton;
            public final ImageView selectedMark;

			public final ImageView dragHandle;

            public ViewHolder(View view) {
                this.titleView = (TextView) view.findViewById(R.id.item_album_box_title);
                this.removeButton = (ImageButton) view.findViewById(R.id.item_album_box_btn_remove);
                this.selectedMark = (ImageView) view.findViewById(R.id.item_album_box_img_selected);
				this.dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
                // A focusable button inside a ListView row would swallow the row's item clicks, so
                // the button is kept unfocusable and onItemClick still fires.
                this.removeButton.setFocusable(false);
                this.removeButton.setFocusableInTouchMode(false);
            }
        }

        @Override
        public final long getItemId(int position) {
            // Every row reports id 0, so onItemClick and the remove button work from the position
            // instead.
            return 0;
        }

        @Override
        public final Object getItem(int position) {
            return AlbumBoxActivity.this.albumBoxes.get(position);
        }

        @Override
        public final int getCount() {
            return AlbumBoxActivity.this.albumBoxes != null ? AlbumBoxActivity.this.albumBoxes.size() : 0;
        }

		@Override
		public final View getView(int position, View itemView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, which saves repeating the
            // findViewById lookups.
            if (itemView == null) {
                itemView = View.inflate(AlbumBoxActivity.this, R.layout.item_album_box, null);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            if (forEdit) {
                holder.removeButton.setVisibility(View.VISIBLE);
				holder.dragHandle.setVisibility(View.VISIBLE);
			 } else {
                holder.removeButton.setVisibility(View.GONE);
				holder.dragHandle.setVisibility(View.GONE);
            }

            holder.titleView.setText(albumBoxes.get(position).boxName);
            // The listener is replaced on each bind because a recycled row may now show a
            // different box. It captures this call's position.
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    showDeleteDialog(position);
                }
			});

			// Matching by id keeps the mark on the right box even after a reload builds new
			// objects.
			if (selectedAlbumBox == null || selectedAlbumBox.id != albumBoxes.get(position).id) {
	            holder.selectedMark.setVisibility(View.GONE);
				itemView.setBackgroundResource(R.drawable.albumlist_bg01);
			} else {
				holder.selectedMark.setVisibility(View.VISIBLE);
				itemView.setBackgroundResource(R.drawable.albumlist_bg01_push);
			}

            return itemView;
        }
    }

    static {
        LOGGER = Logger.getLogger("AlbumBoxActivity");
    }

    /**
     * Redraws the rows and keeps DragSortListView's drag setting in step with forEdit.
     */
    protected final void refreshViews() {
        this.adapter.notifyDataSetChanged();
		if (this.forEdit) {
			this.listView.setDragEnabled(true);
		} else {
			this.listView.setDragEnabled(false);
 		}
	}

    private void loadAlbumBoxes() {
        // Hiding the footer keeps the add button out of reach until the list has loaded.
        this.footerView.setVisibility(View.GONE);
        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public final void onSuccess(Object result) {
                List loadedAlbumBoxes = (List) result;
                // The list is cleared before the new result is added, so a reload does not
                // duplicate boxes.
                albumBoxes.clear();
                albumBoxes.addAll(loadedAlbumBoxes);
                Collections.sort(albumBoxes);
                footerView.setVisibility(View.VISIBLE);
                refreshViews();
            }

            @Override
            public final Object execute() throws Exception {
                // Fetches every box from /albumboxes, parsed as AlbumBox items.
                return getSession().requestListWithArgs(AppConfig.apiHost + "/albumboxes", AlbumBox.class, null);
            }
        }).execute(new Void[0]);
    }

	@Override
	protected final boolean interceptsHomeUp() {
		boolean intercepts;
		// Returning true stops the base class from handling home-up, so the dialog decides whether
		// to save or leave.
		if (this.orderChanged) {
			showOrderChangeDialog();
			intercepts = true;
		} else {
			intercepts = super.interceptsHomeUp();
		}
		return intercepts;
	}

	@Override
	public void onBackPressed() {
		if (this.orderChanged) {
			showOrderChangeDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Yes saves the new order; no finishes without sending it, so the server keeps its old order.
	 */
	private void showOrderChangeDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.kakao_album)
		.setMessage(R.string.msg_changed_sorting)
		.setPositiveButton(R.string.yes_changed_sorting, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// forEdit is forced true so that saveOrder's onSuccess finishes the screen instead
				// of reloading the list.
				forEdit = true;
				saveOrder();
			}
		})
		.setNegativeButton(R.string.no_changed_sorting, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
		    }}).create().show();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_box);
        setTitle(R.string.album_box);
        this.albumBoxes = new LinkedList<>();
        this.album = (Album) getIntent().getParcelableExtra("album");
        this.forEdit = getIntent().getBooleanExtra("forEdit", false);
        this.isOnCreateAlbum = getIntent().getBooleanExtra("isOnCreateAlbum", false);
        // Both fields start from the same extra. An album, when given, then replaces the selection
        // with its own box, while originalAlbumBox keeps the extra's value for the check on OK.
        this.originalAlbumBox = (AlbumBox) getIntent().getParcelableExtra("albumBox");
        this.selectedAlbumBox = (AlbumBox) getIntent().getParcelableExtra("albumBox");
        if (this.album != null) {
            this.selectedAlbumBox = this.album.albumBox;
        }
		this.footerView = View.inflate(this, R.layout.footer_album_box, null);
		this.listView = (DragSortListView) findViewById(R.id.album_box_list);
        // The footer is added before setAdapter, which older ListView versions require.
        this.listView.addFooterView(footerView);
        this.listView.setAdapter(this.adapter);
        this.listView.setDropListener(this);
        this.listView.setOnItemClickListener(this);
        findViewById(R.id.footer_album_box_add).setOnClickListener(this);
        findViewById(R.id.album_box_btn_cancel).setOnClickListener(this);
        findViewById(R.id.album_box_btn_ok).setOnClickListener(this);
        loadAlbumBoxes();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Asks for a name. A non-empty one is created on the server by addAlbumBox; an empty
            // one only shows a short toast.
            case R.id.footer_album_box_add:
                final View dialogView = View.inflate(this, R.layout.dialog_make_album_box, null);
                final EditText text = (EditText) dialogView.findViewById(R.id.dialog_make_album_box_edittext_title);

                DialogInterface.OnClickListener onClickPositive = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String albumBoxName = ((EditText) dialogView.findViewById(R.id.dialog_make_album_box_edittext_title)).getText().toString();
                        if (TextUtils.isEmpty(albumBoxName)) {
                            Toast.makeText(AlbumBoxActivity.this, getString(R.string.please_input_album_box_title), 0).show();
                            return;
                        } else {
                            addAlbumBox(albumBoxName);
                            dialog.dismiss();
                            return;
                        }
                    }
                };

				new AlertDialog.Builder(this)
				.setTitle(R.string.make_album_box)
				.setView(dialogView)
				.setPositiveButton(android.R.string.ok, onClickPositive)
				.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
    		            dialog.dismiss();
		    	    }
                }).show();

				// The keyboard is requested 200 ms later so the dialog is on screen and the field
				// can take focus first.
				text.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(text, 0);
					}
				}, 200);

                return;

            case R.id.album_box_btn_cancel:

				finish();

				return;

            case R.id.album_box_btn_ok:

				// OK has three outcomes. Edit mode saves a changed order or just closes. During
				// album creation the selection, possibly null, is posted sticky so a subscriber
				// registering later still gets it. Otherwise the album's box link is changed on
				// the server.
				if (this.forEdit) {
					if (this.orderChanged) {
						saveOrder();
					} else {
						finish();
					}
				} else if (this.isOnCreateAlbum) {
					EventBus.getDefault().postSticky(ListHolders.SingleHolder.of(this.selectedAlbumBox));
					finish();
				} else {
					new BaseTask<>(this, new BaseTask.FullTask() {
						@Override
						public final void onSuccess(Object result) {
							// This also runs when execute returned early, so the album and its
							// update event always reflect the selection.
							AlbumBoxActivity.this.album.albumBox = AlbumBoxActivity.this.selectedAlbumBox;
							EventBus.getDefault().post(AlbumEvents.Update.ofAlbumbox(AlbumBoxActivity.this.album));
							AlbumBoxActivity.this.finish();
						}

						@Override
						public final Object execute() throws Exception {
							// An unchanged selection needs no request
							if (AlbumBoxActivity.this.selectedAlbumBox != null && AlbumBoxActivity.this.originalAlbumBox != null && AlbumBoxActivity.this.selectedAlbumBox.id == AlbumBoxActivity.this.originalAlbumBox.id
									|| AlbumBoxActivity.this.selectedAlbumBox == null && AlbumBoxActivity.this.album.albumBox == null) {
								return null;
							}
							// A selection goes to /albumboxes/{boxId}/{albumId} through
							// putForObject. A cleared one calls removeForObject on the path built
							// from the album's current box. For example, album 7 in box 3 with the
							// selection cleared removes /albumboxes/3/7.
							if (AlbumBoxActivity.this.selectedAlbumBox != null) {
								getSession().putForObject(AppConfig.apiHost + "/albumboxes/" + AlbumBoxActivity.this.selectedAlbumBox.id + "/" + AlbumBoxActivity.this.album.id, null, Void.class);
							} else {
								getSession().removeForObject(AppConfig.apiHost + "/albumboxes/" + AlbumBoxActivity.this.album.albumBox.id + "/" + AlbumBoxActivity.this.album.id, Void.class);
							}
							return null;
						}
					}).execute(new Void[0]);
				}
				return;

            default:
                return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A position at or past the list size is the footer row, which has its own add button.
        if (position >= albumBoxes.size()) {
            return;
        }
        final AlbumBox albumBox = (AlbumBox) albumBoxes.get(position);
        if (this.forEdit) {
            final View dialogView = View.inflate(this, R.layout.dialog_make_album_box, null);
            final EditText editText = (EditText) dialogView.findViewById(R.id.dialog_make_album_box_edittext_title);
            String title = ((AlbumBox) this.albumBoxes.get(position)).boxName;
            editText.setText(title);
            // The whole old title is selected, so typing replaces it.
            editText.setSelection(0, title.length());

            DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    String albumBoxName = ((EditText) dialogView.findViewById(R.id.dialog_make_album_box_edittext_title)).getText().toString();
                    if (TextUtils.isEmpty(albumBoxName)) {
                        Toast.makeText(AlbumBoxActivity.this, getString(R.string.please_input_album_box_title), 0).show();
                        return;
                    } else {
                        renameAlbumBox(position, albumBoxName);
                        dialog.dismiss();
                        return;
                    }
                }
            };

			new AlertDialog.Builder(this)
			.setTitle(getString(R.string.please_input_album_box_title))
			.setView(dialogView)
			.setPositiveButton(android.R.string.ok, positive)
			.setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();

			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(editText, 0);
				}
			}, 200);

        } else if (this.selectedAlbumBox == null || this.selectedAlbumBox.id != albumBox.id) {
            // Outside edit mode, tapping another box selects it and tapping the selected box
            // clears it, so no box is also a valid choice.
            this.selectedAlbumBox = (AlbumBox) this.albumBoxes.get(position);
        } else {
            this.selectedAlbumBox = null;
        }
        // Redraws so the selection mark and row background move.
        this.adapter.notifyDataSetChanged();
    }

	@Override
	public final void drop(final int from, final int to) {
		if (from != to) {
			// The item is taken out and reinserted at the target index. For example, A,B,C dropped
			// from 0 to 2 becomes B,C,A, and the loop below gives them boxOrder 0, 1, 2.
			AlbumBox item = (AlbumBox) this.albumBoxes.get(from);
			this.albumBoxes.remove(item);
			this.albumBoxes.add(to, item);
			// Renumber the boxes in their new list order
			for (int i = 0; i < this.albumBoxes.size(); i++) {
	            ((AlbumBox) this.albumBoxes.get(i)).boxOrder = i;
	        }
			Collections.sort(this.albumBoxes);
			// Only the local list changes here. The server learns the order when saveOrder runs.
			this.orderChanged = true;
	        refreshViews();
		}
	}

    /**
     * Creates a box named boxName on the server and inserts the returned box. Outside edit mode
     * the new box also becomes the selection, then an EmptyBox event is posted.
     */
    protected final void addAlbumBox(final String boxName) {
    	new BaseTask<>(this, new BaseTask.FullTask() {
    		@Override
    		public final void onSuccess(Object result) {
    			AlbumBox createdAlbumBox = (AlbumBox) result;
    			albumBoxes.add(createdAlbumBox);
    			Collections.sort(albumBoxes);
    			EventBus.getDefault().post(new EventHolders.EmptyBox());
    			if (!forEdit) {
    				AlbumBoxActivity.this.selectedAlbumBox = createdAlbumBox;
    			}
    			refreshViews();
    		}

    		@Override
    		public final Object execute() throws Exception {
    			return (AlbumBox) getSession().putForObject(AppConfig.apiHost + "/albumboxes", AlbumBoxRequest.create(boxName), AlbumBox.class);
    		}
    	}).execute(new Void[0]);
    }

    /**
     * execute sends the new name and then sets boxName on the local object at that position, so
     * onSuccess only re-sorts, posts events and redraws. If the request throws, the local name is
     * left as it was.
     */
    protected final void renameAlbumBox(final int position, final String name) {
        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public final void onSuccess(Object result) {
                AlbumBox modifiedAlbumBox = (AlbumBox) result;
                Collections.sort(albumBoxes);
                if (album != null) {
                    album.albumBox = modifiedAlbumBox;
                    EventBus.getDefault().post(AlbumEvents.Update.ofAlbumbox(album));
                }
                EventBus.getDefault().post(EventHolders.AlbumWrapper.wrap(modifiedAlbumBox));
                refreshViews();
            }
            @Override
            public final Object execute() throws Exception {
            	// The position is resolved when the task runs, so it must still index the box the
            	// user tapped.
            	AlbumBox albumBox = (AlbumBox) albumBoxes.get(position);
                getSession().postForObject(new StringBuilder(String.valueOf(AppConfig.apiHost)).append("/albumboxes/").append(albumBox.id).toString(),
                		AlbumBoxRequest.create(name), AlbumBox.class);
                albumBox.boxName = name;
                return albumBox;
            }
        }).execute(new Void[0]);
    }

	/**
	 * The box is deleted only after the user confirms.
	 */
	public final void showDeleteDialog(final int position) {
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deleteAlbumBox(position);
				dialog.dismiss();
			}
		};
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.dialog_msg_delete_album_box))
				.setPositiveButton(android.R.string.ok, positive)
				.setNegativeButton(
						android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

	}

    /**
     * The box is looked up by position in execute and returned, and onSuccess removes that same
     * object from the list.
     */
    protected final void deleteAlbumBox(final int position) {
        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public final void onSuccess(Object result) {
                AlbumBox deletedAlbumBox = (AlbumBox) result;
                albumBoxes.remove(deletedAlbumBox);
                Collections.sort(albumBoxes);
                if (album != null) {
                	// A given album is left without a box, and an update event is posted for it.
                	album.albumBox = null;
                    EventBus.getDefault().post(AlbumEvents.Update.ofAlbumbox(album));
                }
                EventBus.getDefault().post(EventHolders.ItemWrapper.wrap(deletedAlbumBox));
                refreshViews();
            }
            @Override
            public final Object execute() throws Exception {
            	AlbumBox albumBox = (AlbumBox) albumBoxes.get(position);
                getSession().removeForObject(new StringBuilder(String.valueOf(AppConfig.apiHost)).append("/albumboxes/").append(albumBox.id).toString(), Void.class);
                return albumBox;
            }
        }).execute(new Void[0]);
    }

    /**
     * Sends the ids of all boxes in current list order, so ids 5, 9, 2 shown top to bottom send
     * [5, 9, 2].
     */
    private void saveOrder() {
        new BaseTask<>(this, new BaseTask.FullTask() {
            @Override
            public final void onSuccess(Object result) {
            	// The flag is cleared first, so back and home-up stop asking once the order is
            	// stored.
            	orderChanged = false;
    			EventBus.getDefault().post(new EventHolders.EmptyMarker());
            	// In edit mode the screen closes; otherwise the list reloads from the server.
            	if (forEdit) {
	                finish();
	            } else {
	                loadAlbumBoxes();
	            }
            }
            @Override
            public final Object execute() throws Exception {
                List<Long> order = new LinkedList<Long>();
                for (AlbumBox albumBox : albumBoxes) {
                    order.add(albumBox.id);
                }
                getSession().postForObject(new StringBuilder(String.valueOf(AppConfig.apiHost)).append("/albumboxes/changeorder").toString(), order, Void.class);
                return null;
            }
        }).execute(new Void[0]);
    }
}
