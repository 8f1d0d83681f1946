/*
 * Shows the partner's transactions in a RecyclerView, loaded one page at a time from the server.
 * onCreateView builds the adapter over trlist_rowitems, requests the first page from offset 0 and
 * then installs the scroll listener. GetTranzakciok appends a null row as a loading marker and
 * posts the request. The reply removes that last row and appends the parsed items to the same list
 * the adapter shows. isLoading gates paging: it starts true, turns false only after a page
 * reporting exactly Max_trans rows, and turns true again when the scroll listener asks for the
 * next page.
 */
package com.braronex;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranzakcioFragment extends Fragment {

    TextView _error_text,_date_text;
    TRListViewAdapter TRListadapter;
    RecyclerView _tr_list;
    RelativeLayout _header;
    private App Default_function=new App();
    /**
     * Max_trans is the page size sent as count, and also the reported row count that keeps paging
     * open. r_error, like r_success and r_message, holds the latest reply.
     */
    Integer r_error=0,Max_trans=10;
    Boolean r_success=false;
    String r_message;
    /**
     * The adapter is built on this very list, so every add or remove is followed by a matching
     * notify call.
     */
    ArrayList<TRList_rowitem> trlist_rowitems = new ArrayList<TRList_rowitem>();
    boolean isLoading=true;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.tranzakciok, container, false);
        _error_text = view.findViewById(R.id.error_text);
        _date_text = view.findViewById(R.id.date_text);
        _date_text.setVisibility(View.GONE);
        _tr_list=view.findViewById(R.id.tr_list);
        // The adapter must exist before GetTranzakciok, which notifies it synchronously when it
        // adds the loading row.
        initAdapter();
        GetTranzakciok(0);
        initScrollListener();
        return view;
    }

    private void initAdapter() {
        TRListadapter=new TRListViewAdapter(trlist_rowitems);
        _tr_list.setAdapter(TRListadapter);
    }

    private void initScrollListener() {
        _tr_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!isLoading){
                    // Fetch the next page once the last row is fully visible
                    if(linearLayoutManager!= null && linearLayoutManager.findLastCompletelyVisibleItemPosition()==trlist_rowitems.size()-1){
                        // The offset is the current row count: after one full page of 10 rows,
                        // start is 10. isLoading is raised right after, so later scroll events at
                        // the same spot send nothing more.
                        Integer start=trlist_rowitems.size();
                        GetTranzakciok(start);
                        isLoading=true;
                    }
                }
            }
        });
    }
    private void loadMore(){
        trlist_rowitems.add(null);
        TRListadapter.notifyItemInserted(trlist_rowitems.size()-1);
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trlist_rowitems.remove(trlist_rowitems.size()-1);
                int scrollPosition = trlist_rowitems.size();
                TRListadapter.notifyItemRemoved(scrollPosition);
                int currentSize = scrollPosition;
                int nextLimit = currentSize + Max_trans;
                GetTranzakciok(currentSize);
                TRListadapter.notifyDataSetChanged();
                isLoading=false;
            }
        },20000L);
    }

    /**
     * Only shows a toast when offline or when the server is unreachable. Otherwise it asks for
     * Max_trans rows from offset start for GlobalConstant._partner_id, under cmdid "2", with the
     * version and a 14-digit timestamp in the head.
     */
    private void GetTranzakciok(Integer start){
        if (Default_function.isConnected(getContext())) {
            boolean szerver=Default_function.isConnectedToServer();
            if (szerver) {
                HashMap<String, String> senddata = new HashMap<String, String>();
                JSONObject post_data = new JSONObject();
                try {
                    JSONObject heads = new JSONObject();
                    heads.put("cmdid", "2");
                    heads.put("version", GlobalConstant._verzio);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    String currentDateandTime = sdf.format(new Date());
                    heads.put("dttm", currentDateandTime);
                    post_data.put("head", heads);
                    JSONObject datas = new JSONObject();
                    datas.put("partner_id", GlobalConstant._partner_id);
                    datas.put("start", start);
                    datas.put("count", Max_trans);
                    post_data.put("data", datas);

                    // Null entry acts as the loading row until the response arrives
                    trlist_rowitems.add(null);
                    TRListadapter.notifyItemInserted(trlist_rowitems.size()-1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                senddata.put("json", post_data.toString());
                AsyncHttp asyncHttp = new AsyncHttp("POST", senddata, getActivity(),false);
                asyncHttp.setListener(new AsyncHttp.Listener() {
                    @Override
                    public void onResult(String result) {
                        // A reply that comes after the user has left the screen is dropped
                        if (getContext() == null) return;
                        // The loading row goes whatever the reply
                        int scrollPosition = trlist_rowitems.size()-1;
                        // Removing the last row relies on one request being outstanding at a time,
                        // so the last row is still this request's null marker.
                        trlist_rowitems.remove(scrollPosition);
                        TRListadapter.notifyItemRemoved(scrollPosition);
                        try {
                            JSONObject jObject = new JSONObject(result);
                            r_success = jObject.getBoolean("success");
                            r_error = jObject.getInt("error");
                            r_message = jObject.getString("message");
                            // If success is false, the server message is shown as a toast. Error 1
                            // replaces the list with the error text, message "van" raises the
                            // update notification, and "OK" fills the list. A missing key or bad
                            // JSON shows the connection-error toast.
                            if (r_success) {
                                if (r_error == 1) {
                                    // The error text takes the list's place; the list comes back
                                    // only on a later "OK" reply.
                                    _error_text.setVisibility(View.VISIBLE);
                                    _tr_list.setVisibility(View.GONE);
                                    _error_text.setText(r_message);
                                } else {
                                    if (r_message.equals("van")){
                                        String url = jObject.getJSONObject("adatok").getString("url");
                                        Default_function.friisites_notifi("Új frissítés érhető el!","Kérem telepítse a legújabb verziót" , getContext(),url);
                                    }
                                    // The list is made visible again here, undoing an earlier
                                    // error-text state.
                                    if (r_message.equals("OK")) {
                                        _error_text.setVisibility(View.GONE);
                                        _tr_list.setVisibility(View.VISIBLE);
                                        JSONObject jObjectt = jObject.getJSONObject("adatok");
                                        Integer tranzakciok_db = jObjectt.getInt("tranzakciok_db");
                                        // tranzakciok_db only decides whether the array is read;
                                        // the rows added follow the array length, in reply order.
                                        if(tranzakciok_db > 0) {
                                            JSONArray jsonArray = jObjectt.getJSONArray("tranzakciok_adat");
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jObjecttt = jsonArray.getJSONObject(i);
                                                Integer irany = jObjecttt.getInt("irany");
                                                String osszeg = jObjecttt.getString("osszeg");
                                                String datum = jObjecttt.getString("datum");
                                                String leiras = jObjecttt.getString("leiras");
                                                String tipus = jObjecttt.getString("tipus");
                                                String mobil = jObjecttt.getString("mobil");
                                                TRList_rowitem item = new TRList_rowitem(irany, osszeg, datum, leiras, tipus, mobil);
                                                trlist_rowitems.add(item);
                                            }
                                        }
                                        TRListadapter.notifyDataSetChanged();
                                        // Integer.equals compares values: with Max_trans 10, a
                                        // page reporting 10 reopens paging, while 7 leaves
                                        // isLoading true and ends it. The reported count decides
                                        // this, not the array length.
                                        if (tranzakciok_db.equals(Max_trans)){
                                            isLoading=false;
                                        }
                                    }
                                }
                            } else {
                                // This path, like the error paths, leaves isLoading true, so
                                // scrolling asks for no further page.
                                Toast.makeText(getContext(), r_message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(getContext(), "Hibás kapcsolódás", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                asyncHttp.execute(GlobalConstant._URL_COM_PHP);
            }else{Toast.makeText(getContext(), getResources().getString(R.string.not_connect), Toast.LENGTH_SHORT).show();}
        }else{Toast.makeText(getContext(), getResources().getString(R.string.not_internet), Toast.LENGTH_SHORT).show();}
    }

}
