package com.engine.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kids.doodledraw.best.photo.apps.R;

/**
 * A grid of the pictures in one assets folder; a tap opens that picture on the paint screen.
 */
public class GalleryActivity extends Fragment {
    private OnReplaceFragment onReplaceFragment;
    private final List<String> urls = new ArrayList<>();
    /**
     * Has no list of its own; position and count come straight from urls.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .showImageOnLoading(R.drawable.ic_load).cacheInMemory(true).build();

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_picture, parent, false);
            // An anonymous subclass, since ViewHolder is abstract; the row's root view must be an
            // ImageView, as onBindViewHolder casts it.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnClickListener(v -> {
                // The position is read at click time because a holder is reused for other rows.
                String url = urls.get(holder.getLayoutPosition());
                onReplaceFragment.onReplace("paint", url.replace("assets://", ""), new ArrayList<>(urls), false);
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageLoader.getInstance().displayImage(urls.get(position), (ImageView) holder.itemView, options);
        }

        @Override
        public int getItemCount() {
            return urls.size();
        }
    };

    public static GalleryActivity newInstance(String folder) {
        GalleryActivity fragment = new GalleryActivity();
        Bundle args = new Bundle();
        args.putString("folder", folder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement OnReplaceFragment.
        onReplaceFragment = (OnReplaceFragment) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        // Coming back here after a saved drawing is when the "back" interstitial shows.
        onReplaceFragment.onNeedShowInterstitial("back");
        view.findViewById(R.id.btnGalleryBack).setOnClickListener(v -> onReplaceFragment.onBack());
        RecyclerView grid = view.findViewById(R.id.rvGallery);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        grid.setAdapter(adapter);
        // requireArguments throws IllegalStateException unless the fragment came from newInstance.
        updateGallery(requireArguments().getString("folder"));
        return view;
    }

    /**
     * Lists the images of assets/<folder>/ as "assets://<folder>/<file>". A picture's path, as
     * the activity hands on when a paint screen opens or closes over the grid, stands for its
     * folder.
     */
    public void updateGallery(String folder) {
        int slash = folder.lastIndexOf('/');
        // For "animals/cat.png" the slash is at 7 and a dot follows at 11, so the folder becomes
        // "animals"; "animals" alone has no slash and is kept as given.
        if (slash > 0 && folder.indexOf('.', slash) > 0)
            folder = folder.substring(0, slash);
        // Cleared before listing, so on a read failure the grid ends up empty.
        urls.clear();
        try {
            for (String file : requireContext().getAssets().list(folder)) {
                // endsWith is case-sensitive, so "CAT.PNG" or ".jpeg" files are left out, as are
                // subfolders.
                if (file.endsWith(".png") || file.endsWith(".jpg"))
                    urls.add("assets://" + folder + "/" + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }
}
